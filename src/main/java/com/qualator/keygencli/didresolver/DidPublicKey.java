package com.qualator.keygencli.didresolver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One entry of a DID document's "publicKey" list. Unknown resolver fields are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DidPublicKey {
  private String id;

  private String publicKeyHex;
}
