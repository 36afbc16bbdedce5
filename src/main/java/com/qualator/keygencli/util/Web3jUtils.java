package com.qualator.keygencli.util;

import com.qualator.keygencli.exception.QualatorKeyGenerationException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.exceptions.TransactionException;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;

public class Web3jUtils {
    private static final Logger log = LoggerFactory.getLogger(Web3jUtils.class);

    private static final long POLLING_INTERVAL_MILLIS = 1000;
    private static final int POLLING_ATTEMPTS = 60;

    /**
     * Asks for the receipt every POLLING_INTERVAL_MILLIS until it is there. When none has come
     * after POLLING_ATTEMPTS tries, or the node answers an error, the key generation fails.
     */
    public static TransactionReceipt ethGetTransactionReceipt(Web3j web3j, String txHash) throws IOException {
        try {
            return new PollingTransactionReceiptProcessor(web3j, POLLING_INTERVAL_MILLIS, POLLING_ATTEMPTS)
                .waitForTransactionReceipt(txHash);
        } catch (TransactionException e) {
            log.error("no receipt for txHash: {}", txHash, e);
            throw new QualatorKeyGenerationException();
        }
    }

}
