/*
 * Stand-in for the Qualator SDK's MetaProxy, which no package registry serves: a JSON-RPC 2.0
 * client of the delegator proxy at url, with only the members that the program calls.
 *
 * Methods and params it sends (addresses and hex 0x-prefixed and lowercase, timestamp in epoch
 * seconds, signature 0x + r + s + v over the message in brackets, signed as an Ethereum prefixed
 * message by the key itself; the private key is never sent):
 * - qualator_getAllServiceAddress []
 *     -> {"identityRegistry": address, "publicKeyResolver": address}
 * - qualator_createIdentityDelegated [{"associatedAddress", "recoveryAddress", "timestamp", "signature"}]
 *     [identityRegistry + associatedAddress + recoveryAddress + timestamp as 32 bytes] -> transaction hash
 * - qualator_addPublicKeyDelegated [{"associatedAddress", "publicKey", "timestamp", "signature"}]
 *     [publicKeyResolver + associatedAddress + publicKey (64 bytes, X + Y) + timestamp as 32 bytes]
 *     -> transaction hash
 * getEin sends, through the given web3j, eth_call of getEIN(address) on the identity registry.
 */
package com.qualator.core.protocol;

import com.qualator.core.protocol.data.RegistryAddress;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.Response;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

public class MetaProxy {

    private final String url;
    private final HttpService httpService;

    public MetaProxy(String url) {
        this.url = url;
        this.httpService = new HttpService(url);
    }

    public String getUrl() {
        return url;
    }

    public RegistryAddress getAllServiceAddress() throws IOException, JSONRPCException {
        return send("qualator_getAllServiceAddress", List.of(), RegistryAddressResponse.class);
    }

    public String createIdentityDelegated(Web3j web3j, ECKeyPair keyPair, RegistryAddress registryAddress,
            String associatedAddress, String recoveryAddress) throws IOException, JSONRPCException {
        return sendDelegated("qualator_createIdentityDelegated", keyPair, registryAddress.getIdentityRegistry(),
                associatedAddress, "recoveryAddress", recoveryAddress);
    }

    public String addPublicKeyDelegated(Web3j web3j, ECKeyPair keyPair, RegistryAddress registryAddress,
            String associatedAddress) throws IOException, JSONRPCException {
        return sendDelegated("qualator_addPublicKeyDelegated", keyPair, registryAddress.getPublicKeyResolver(),
                associatedAddress, "publicKey", Numeric.toHexStringWithPrefixZeroPadded(keyPair.getPublicKey(), 128));
    }

    public BigInteger getEin(Web3j web3j, RegistryAddress registryAddress, String associatedAddress)
            throws IOException, JSONRPCException {
        Function function = new Function("getEIN", List.of(new Address(associatedAddress)),
                List.of(new TypeReference<Uint256>() {}));
        EthCall ethCall = web3j.ethCall(Transaction.createEthCallTransaction(associatedAddress,
                registryAddress.getIdentityRegistry(), FunctionEncoder.encode(function)),
                DefaultBlockParameterName.LATEST).send();
        if (ethCall.hasError()) {
            throw new JSONRPCException(ethCall.getError().getMessage());
        }
        return (BigInteger) FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters())
                .get(0).getValue();
    }

    /** Sends the params that the key signed, as the top comment lists them, and answers the transaction hash. */
    private String sendDelegated(String method, ECKeyPair keyPair, String registry, String associatedAddress,
            String name, String value) throws IOException, JSONRPCException {
        long timestamp = Instant.now().getEpochSecond();
        String message = Numeric.cleanHexPrefix(registry) + Numeric.cleanHexPrefix(associatedAddress)
                + Numeric.cleanHexPrefix(value) + Numeric.toHexStringNoPrefixZeroPadded(BigInteger.valueOf(timestamp), 64);
        Sign.SignatureData signature = Sign.signPrefixedMessage(Numeric.hexStringToByteArray(message), keyPair);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("associatedAddress", associatedAddress);
        params.put(name, value);
        params.put("timestamp", timestamp);
        params.put("signature", Numeric.toHexString(signature.getR()) + Numeric.toHexStringNoPrefix(signature.getS())
                + Numeric.toHexStringNoPrefix(signature.getV()));
        return send(method, List.of(params), TransactionHashResponse.class);
    }

    private <T, R extends Response<T>> T send(String method, List<?> params, Class<R> responseType)
            throws IOException, JSONRPCException {
        R response = new Request<>(method, params, httpService, responseType).send();
        if (response.hasError()) {
            throw new JSONRPCException(response.getError().getMessage());
        }
        return response.getResult();
    }

    public static class RegistryAddressResponse extends Response<RegistryAddress> {
    }

    public static class TransactionHashResponse extends Response<String> {
    }

}
