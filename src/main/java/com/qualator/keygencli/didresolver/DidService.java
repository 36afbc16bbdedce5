package com.qualator.keygencli.didresolver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One entry of a DID document's "service" list. No field of it is read, so all are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DidService {
}
