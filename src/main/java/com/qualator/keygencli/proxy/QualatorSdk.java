/*
 * Pairs a MetaProxy JSON-RPC client with a Web3j client so that an identity can be registered, a
 * public key added to it, and its EIN looked up. Each call first fetches the registry service
 * addresses. The two registration calls then derive credentials from the given private key and
 * sign delegated requests with them. When the identity is created, the key's own address is passed
 * as both trailing address arguments. getWeb3j exposes the shared client so that callers can wait
 * on transaction receipts.
 */
package com.qualator.keygencli.proxy;

import com.qualator.core.protocol.JSONRPCException;
import com.qualator.core.protocol.MetaProxy;
import com.qualator.core.protocol.data.RegistryAddress;
import com.qualator.keygencli.crypto.MetaEcKey;

import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

public class QualatorSdk {
    private static final Logger log = LoggerFactory.getLogger(QualatorSdk.class);

    private MetaProxy metaProxy;
    private Web3j web3j;

    public QualatorSdk(String url) {
        metaProxy = new MetaProxy(url);
        // Web3j uses the URL as MetaProxy reports it, so both clients talk to one endpoint.
        web3j = Web3j.build(new HttpService(metaProxy.getUrl()));
    }

    public String createMetaIdAndRegister(MetaEcKey metaEcKey) throws IOException,
            JSONRPCException{

        // Addresses are fetched again on every call, not cached in a field.
        RegistryAddress registryAddress = metaProxy.getAllServiceAddress();

        ECKeyPair ecKeyPair = ECKeyPair.create(metaEcKey.getPrivateKey());
        Credentials credentials = Credentials.create(ecKeyPair);

        return metaProxy.createIdentityDelegated(
                web3j,
                credentials.getEcKeyPair(),
                registryAddress,
                credentials.getAddress(),
                credentials.getAddress());
    }

    public String addPublicKey(BigInteger ecPrivateKey) throws IOException,
            JSONRPCException{

        RegistryAddress registryAddress = metaProxy.getAllServiceAddress();

        ECKeyPair ecKeyPair = ECKeyPair.create(ecPrivateKey);
        Credentials credentials = Credentials.create(ecKeyPair);

        return metaProxy.addPublicKeyDelegated(
                web3j,
                credentials.getEcKeyPair(),
                registryAddress,
                credentials.getAddress());
    }

    public String getMetaId(String associatedAddress) throws IOException,
            JSONRPCException{

        RegistryAddress registryAddress = metaProxy.getAllServiceAddress();

        BigInteger ein;
        try {
            ein = metaProxy.getEin(web3j, registryAddress, associatedAddress);
        } catch (Exception e) {
            // Any failure, including unchecked ones, becomes an IOException naming the address, so
            // callers need only catch IOException and JSONRPCException.
            throw new IOException("EIN lookup failed for " + associatedAddress, e);
        }
        log.debug("ein = "+ein);

        // Left-pads the EIN to 32 bytes and hex-encodes it with a 0x prefix, so EIN 5 gives 0x
        // followed by 63 zeros and a 5. toBytesPadded throws if the EIN needs more than 32 bytes.
        return Numeric.toHexString(Numeric.toBytesPadded(ein, 32));
    }

    public Web3j getWeb3j() {
        return web3j;
    }

}
