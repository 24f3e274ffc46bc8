package com.zoho.instrument.sql;

import java.net.Socket;

/** The socket of a database connection whose queries SQLCall records. */
public class MeteredSocket extends Socket {
}
