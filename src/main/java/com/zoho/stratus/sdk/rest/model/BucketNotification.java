/*
 * Mutable holder for a bucket's notification targets, with one slot each for WebHook, Mail and
 * Kafka. Each setter returns this so calls can be chained. NON_NULL leaves unset slots out of the
 * written JSON, and the has methods report which slots are filled.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BucketNotification {

  @JsonProperty("webhook")
  private WebHook webhook;

  @JsonProperty("mail")
  private Mail mail;

  @JsonProperty("kafka")
  private Kafka kafka;

  public WebHook getWebhook() {
    return webhook;
  }

  public BucketNotification setWebhook(WebHook webhook) {
    this.webhook = webhook;
    return this;
  }

  public Mail getMail() {
    return mail;
  }

  public BucketNotification setMail(Mail mail) {
    this.mail = mail;
    return this;
  }

  public Kafka getKafka() {
    return kafka;
  }

  public BucketNotification setKafka(Kafka kafka) {
    this.kafka = kafka;
    return this;
  }

  /**
   * JsonIgnore keeps this check and the other has methods out of JSON handling, so they never
   * appear as properties.
   */
  @JsonIgnore
  public boolean hasWebhook() {
    return this.webhook != null;
  }

  @JsonIgnore
  public boolean hasMail() {
    return this.mail != null;
  }

  @JsonIgnore
  public boolean hasKafka() {
    return this.kafka != null;
  }
}
