/*
 * Holds one key in several forms: the JCA private key, its scalar, the public key, and hex
 * strings.
 */
package com.qualator.keygencli.crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;

import lombok.Data;

@Data
public class MetaEcKey {

    private ECPrivateKey ecPrivateKey;

    private BigInteger privateKey;

    private String privateKeyHex;

    private BigInteger publicKey;

    private String publicKeyHex;

}
