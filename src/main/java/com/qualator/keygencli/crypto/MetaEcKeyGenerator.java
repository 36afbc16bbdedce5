/*
 * Creates a fresh secp256k1 key pair from SecureRandom on each call, with no shared state between
 * calls. It derives the public key from the private scalar using web3j. The result is a MetaEcKey
 * holding the numeric values alongside fixed-width hex strings.
 */
package com.qualator.keygencli.crypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

public class MetaEcKeyGenerator {

    public MetaEcKey generateRandomKey() {
        // Bouncy Castle's secp256k1 generator; the JDK's own EC provider dropped the curve in JDK 16
        KeyPairGeneratorSpi.EC keyPairGenerator = new KeyPairGeneratorSpi.EC();
        ECGenParameterSpec ecs = new ECGenParameterSpec("secp256k1");
        try {
            keyPairGenerator.initialize(ecs, new SecureRandom());
        } catch (InvalidAlgorithmParameterException e) {
            // Wraps the checked exception as an unchecked one, so callers are not forced to handle
            // it.
            throw new IllegalStateException("secp256k1 is not supported", e);
        }
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        // The cast holds because the generator is the EC variant.
        ECPrivateKey ecPrivateKey = (ECPrivateKey) keyPair.getPrivate();

        // derive public key and zero-padded hex forms
        BigInteger publicKeyFromPrivate = Sign.publicKeyFromPrivate(ecPrivateKey.getS());
        // Pads to 64 hex digits (32 bytes), so a scalar with leading zero bytes still yields a
        // full-width string.
        String privateKeyHex = Numeric.toHexStringNoPrefixZeroPadded(ecPrivateKey.getS(), 64);
        // 128 hex digits hold the 64-byte public key, which is the x and y coordinates at 32 bytes
        // each.
        String publicKeyHex = Numeric.toHexStringNoPrefixZeroPadded(publicKeyFromPrivate, 128);

        MetaEcKey metaEcKey = new MetaEcKey();
        metaEcKey.setEcPrivateKey(ecPrivateKey);
        metaEcKey.setPrivateKey(ecPrivateKey.getS());
        metaEcKey.setPrivateKeyHex(privateKeyHex);
        metaEcKey.setPublicKey(publicKeyFromPrivate);
        metaEcKey.setPublicKeyHex(publicKeyHex);

        return metaEcKey;
    }

}
