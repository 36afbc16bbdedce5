/*
 * Holds a resolved DID document as read by Jackson: unknown JSON keys are ignored, null fields are
 * left out on output, and Lombok generates accessors, equals and toString.
 */
package com.qualator.keygencli.didresolver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class DidDocument {
  private String context;

  private String id;

  /**
   * Bound to the JSON key publicKey; the report code checks only the first entry.
   */
  @JsonProperty(value = "publicKey")
  private List<DidPublicKey> didPublicKeys;


  @JsonProperty(value = "authentication")
  private List<String> authentications;

  @JsonProperty(value = "service")
  private List<DidService> didServices;

}
