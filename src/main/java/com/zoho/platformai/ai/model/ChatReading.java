package com.zoho.platformai.ai.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A chat request: a system context, role/content pairs and a message list on top of a Reading.
 */
@Getter
@Setter
public class ChatReading extends Reading {
    private String context;
    private String[] roles;
    private String[] content;
    private ArrayList<Message> messages;
}
