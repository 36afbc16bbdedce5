/*
 * Stand-in node for the Qualator delegator proxy, the chain behind it and the DID resolver, none
 * of which can be had on this machine. It keeps everything in memory, apart for mainnet and
 * testnet, and answers on localhost:
 * - POST /mainnet, POST /testnet: JSON-RPC 2.0, the proxy methods that stubs' MetaProxy sends
 *   (see its top comment), eth_getTransactionReceipt and eth_call of getEIN(address);
 * - GET /mainnet/resolver/{did}, GET /testnet/resolver/{did}: the DID document, 404 when unknown.
 * Start: java -cp <jar> -Dloader.main=com.qualator.keygencli.stubnode.StandInNode
 *        org.springframework.boot.loader.launch.PropertiesLauncher <port>   (0 picks a free port)
 */
package com.qualator.keygencli.stubnode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

public class StandInNode {

    /** A transaction's receipt is there this long after it was sent. */
    private static final long MINING_DELAY_MILLIS = 1000;
    private static final String GET_EIN_SELECTOR = Hash.sha3String("getEIN(address)").substring(0, 10);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, Network> networks = Map.of(
            "mainnet", new Network("did:meta:"),
            "testnet", new Network("did:meta:testnet:"));
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        StandInNode node = new StandInNode(Integer.parseInt(args[0]));
        System.out.println("stand-in node listening on http://localhost:" + node.getPort());
    }

    public StandInNode(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", network, "resolver", did
        String[] path = exchange.getRequestURI().getPath().split("/", 4);
        Network network = path.length > 1 ? networks.get(path[1]) : null;
        Object answer = null;
        if (network != null && path.length == 2 && exchange.getRequestMethod().equals("POST")) {
            answer = network.rpc(objectMapper.readTree(exchange.getRequestBody()));
        } else if (network != null && path.length == 4 && path[2].equals("resolver")) {
            answer = network.resolve(path[3]);
        }
        byte[] body = objectMapper.writeValueAsBytes(answer == null ? Map.of("error", "notFound") : answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private record Transaction(long blockNumber, long minedAt) {
    }

    /** One chain with its proxy and resolver. The server's single thread is its only caller. */
    private static class Network {
        private final String didPrefix;
        private final String identityRegistry = randomAddress();
        private final String publicKeyResolver = randomAddress();
        private final Map<String, BigInteger> einByAddress = new HashMap<>();
        private final Map<BigInteger, List<String>> publicKeysByEin = new HashMap<>();
        private final Map<String, Transaction> transactions = new HashMap<>();

        Network(String didPrefix) {
            this.didPrefix = didPrefix;
        }

        Map<String, Object> rpc(JsonNode request) {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("jsonrpc", "2.0");
            response.put("id", request.get("id"));
            JsonNode params = request.get("params");
            try {
                String method = request.get("method").asText();
                response.put("result", switch (method) {
                    case "qualator_getAllServiceAddress" ->
                            Map.of("identityRegistry", identityRegistry, "publicKeyResolver", publicKeyResolver);
                    case "qualator_createIdentityDelegated" -> createIdentity(params.get(0));
                    case "qualator_addPublicKeyDelegated" -> addPublicKey(params.get(0));
                    case "eth_getTransactionReceipt" -> receipt(params.get(0).asText());
                    case "eth_call" -> getEin(params.get(0));
                    default -> throw new IllegalArgumentException("the method " + method + " does not exist");
                });
            } catch (IllegalArgumentException | SignatureException e) {
                response.put("error", Map.of("code", -32000, "message", e.getMessage()));
            }
            return response;
        }

        private String createIdentity(JsonNode params) throws SignatureException {
            String associatedAddress = params.get("associatedAddress").asText().toLowerCase();
            String signer = signer(params, identityRegistry, associatedAddress,
                    params.get("recoveryAddress").asText());
            if (!signer.equals(associatedAddress)) {
                throw new IllegalArgumentException("the signature is not the associated address's");
            }
            if (einByAddress.containsKey(associatedAddress)) {
                throw new IllegalArgumentException("the address has an identity already");
            }
            BigInteger ein = BigInteger.valueOf(einByAddress.size() + 1);
            einByAddress.put(associatedAddress, ein);
            publicKeysByEin.put(ein, new ArrayList<>());
            return send(params);
        }

        private String addPublicKey(JsonNode params) throws SignatureException {
            String associatedAddress = params.get("associatedAddress").asText().toLowerCase();
            String publicKey = Numeric.cleanHexPrefix(params.get("publicKey").asText()).toLowerCase();
            String signer = signer(params, publicKeyResolver, associatedAddress, publicKey);
            if (!signer.equals(Numeric.prependHexPrefix(Keys.getAddress(publicKey))) || !signer.equals(associatedAddress)) {
                throw new IllegalArgumentException("the public key or the address is not the signer's");
            }
            BigInteger ein = einByAddress.get(associatedAddress);
            if (ein == null) {
                throw new IllegalArgumentException("the address has no identity");
            }
            publicKeysByEin.get(ein).add(publicKey);
            return send(params);
        }

        /** Recovers the address that signed the message part + ... + timestamp, as MetaProxy builds it. */
        private static String signer(JsonNode params, String... messageParts) throws SignatureException {
            StringBuilder message = new StringBuilder();
            for (String part : messageParts) {
                message.append(Numeric.cleanHexPrefix(part));
            }
            message.append(Numeric.toHexStringNoPrefixZeroPadded(BigInteger.valueOf(params.get("timestamp").asLong()), 64));
            byte[] signature = Numeric.hexStringToByteArray(params.get("signature").asText());
            if (signature.length != 65) {
                throw new IllegalArgumentException("the signature is not 65 bytes");
            }
            Sign.SignatureData signatureData = new Sign.SignatureData(signature[64],
                    Arrays.copyOfRange(signature, 0, 32), Arrays.copyOfRange(signature, 32, 64));
            BigInteger publicKey = Sign.signedPrefixedMessageToKey(
                    Numeric.hexStringToByteArray(message.toString()), signatureData);
            return Numeric.prependHexPrefix(Keys.getAddress(publicKey));
        }

        /** The transaction hash is the hash of the signed request; its receipt comes a moment later. */
        private String send(JsonNode params) {
            // The hash is taken from the request's signature, whereas on Ethereum a transaction
            // hash is the Keccak-256 of the signed raw transaction.
            String txHash = Hash.sha3(params.get("signature").asText());
            transactions.put(txHash, new Transaction(transactions.size() + 1,
                    System.currentTimeMillis() + MINING_DELAY_MILLIS));
            return txHash;
        }

        private Map<String, Object> receipt(String txHash) {
            Transaction transaction = transactions.get(txHash);
            if (transaction == null || System.currentTimeMillis() < transaction.minedAt()) {
                return null;
            }
            // Only transactionHash, blockNumber and status are filled in. An Ethereum node's
            // receipt also carries fields such as blockHash, from, to, gasUsed and logs.
            return Map.of("transactionHash", txHash,
                    "blockNumber", Numeric.encodeQuantity(BigInteger.valueOf(transaction.blockNumber())),
                    "status", "0x1");
        }

        private String getEin(JsonNode call) {
            String data = call.get("data").asText();
            // Only getEIN calls sent to this network's identity registry are answered, and the
            // answer comes from a map. An Ethereum node would run any call against the target
            // contract's code.
            if (!identityRegistry.equals(call.get("to").asText().toLowerCase()) || !data.startsWith(GET_EIN_SELECTOR)) {
                throw new IllegalArgumentException("execution reverted: unknown call");
            }
            // the address is the last 20 bytes of the one 32-byte argument
            BigInteger ein = einByAddress.get("0x" + data.substring(data.length() - 40).toLowerCase());
            if (ein == null) {
                throw new IllegalArgumentException("execution reverted: the address has no identity");
            }
            return Numeric.toHexStringWithPrefixZeroPadded(ein, 64);
        }

        /** The resolver's answer for did, or null when it names no identity of this network. */
        private Map<String, Object> resolve(String did) {
            String metaId = did.startsWith(didPrefix) ? did.substring(didPrefix.length()) : "";
            List<String> publicKeys = metaId.matches("[0-9a-f]{64}")
                    ? publicKeysByEin.get(new BigInteger(metaId, 16)) : null;
            if (publicKeys == null) {
                return null;
            }
            List<Map<String, Object>> didPublicKeys = new ArrayList<>();
            List<String> authentications = new ArrayList<>();
            for (String publicKey : publicKeys) {
                String kid = did + "#key-" + (didPublicKeys.size() + 1);
                didPublicKeys.add(Map.of("id", kid, "type", "EcdsaSecp256k1VerificationKey2019",
                        "controller", did, "publicKeyHex", "04" + publicKey));
                authentications.add(kid);
            }
            return Map.of("didDocument", Map.of("@context", "https://w3id.org/did/v1", "id", did,
                    "publicKey", didPublicKeys, "authentication", authentications));
        }

        private static String randomAddress() {
            byte[] address = new byte[20];
            new SecureRandom().nextBytes(address);
            return Numeric.toHexString(address);
        }
    }

}
