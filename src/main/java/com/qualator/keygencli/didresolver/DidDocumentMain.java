/*
 * Top-level resolver answer: an optional redirect and the nested DID document, with unknown keys
 * ignored and nulls omitted.
 */
package com.qualator.keygencli.didresolver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DidDocumentMain {

    private String redirect;
    private DidDocument didDocument;
}
