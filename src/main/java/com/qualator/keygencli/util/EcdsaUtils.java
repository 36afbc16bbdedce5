/*
 * Turns hex strings into secp256k1 EC keys and uses them to sign JWTs with ES256K. signedJwt
 * relies on getPrivateKey for its key and signs with Bouncy Castle. testClaimSet supplies a fixed
 * sample claim set for signing. getPublicKey rebuilds a public key from raw hex coordinates and is
 * not called from here.
 */
package com.qualator.keygencli.util;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class EcdsaUtils {

    public static JWTClaimsSet testClaimSet(String did) {
        String testEmail = "tester@mail.example";
        return new JWTClaimsSet.Builder().issuer(did).issueTime(new Date())
            .claim("type", "email_authentication")
            .claim("@context", Arrays.asList("https://w3id.org/credentials/v1"))
            .claim("email", testEmail)
            .build();
    }

    /**
     * Returns the compact serialization: base64url header, claims and signature joined by dots.
     */
    public static String signedJwt(String kid, String privateKeyHex, JWTClaimsSet claimsSet) throws Exception {
        PrivateKey privateKey = getPrivateKey(privateKeyHex);

        JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.ES256K).keyID(kid)
            .build();

        SignedJWT jwt = new SignedJWT(jwsHeader, claimsSet);
        // The curve passed here must match the key's curve, secp256k1, which getPrivateKey builds.
        ECDSASigner signer = new ECDSASigner(privateKey, Curve.P_256K);
        // The JDK's own EC provider no longer signs over secp256k1.
        signer.getJCAContext().setProvider(new BouncyCastleProvider());
        jwt.sign(signer);

        return jwt.serialize();
    }

    /**
     * Bouncy Castle's named-curve table supplies the curve, generator and order. These are not
     * looked up by name through the default JCA providers.
     */
    public static PrivateKey getPrivateKey(String hexPrivateKey) throws Exception{
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        KeyFactory kf = KeyFactory.getInstance("EC", new BouncyCastleProvider());
        // Wraps the Bouncy Castle curve values in the JCA ECParameterSpec type that
        // ECPrivateKeySpec requires.
        ECNamedCurveSpec params = new ECNamedCurveSpec("secp256k1", spec.getCurve(), spec.getG(), spec.getN());
        // The hex string is read as a base-16 scalar, so "1f" becomes 31. Non-hex characters throw
        // NumberFormatException.
        ECPrivateKeySpec privKeySpec = new ECPrivateKeySpec(new BigInteger(hexPrivateKey, 16), params);
        return kf.generatePrivate(privKeySpec);
    }

    // Input is the hex X coordinate (first 64 chars) followed by the hex Y coordinate
    public static PublicKey getPublicKey(String decodedHexXY) throws Exception{
        // Input shorter than 64 characters throws here. For 128-character input, X and Y each take
        // 64 characters.
        String hexX = decodedHexXY.substring(0, 64);
        String hexY = decodedHexXY.substring(64);
        ECPoint point = new ECPoint(new BigInteger(hexX, 16), new BigInteger(hexY, 16));

        // Unlike getPrivateKey, the curve is resolved by name through the default JCA providers.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256k1"));

        ECParameterSpec parameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(point, parameterSpec);
        return KeyFactory.getInstance("EC").generatePublic(pubKeySpec);
    }

}
