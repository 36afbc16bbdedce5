/*
 * Runs one end-to-end key check and writes the outcome to a password-protected zip report. It
 * generates a random key, registers an identity for its address on the chosen network's server,
 * adds the public key, and waits for each transaction's receipt. It then reads back the EIN to
 * form a DID. The DID document is fetched from the resolver and its first key is compared with the
 * local key; on a match, a JWT is signed with the private key and verified against the resolved
 * key. A failed lookup, a failed resolver check and the normal end each render the fields set so
 * far into a text file and zip it; earlier failures propagate with no report.
 */
package com.qualator.keygencli.proxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.qualator.core.protocol.JSONRPCException;
import com.qualator.keygencli.config.DelegatorProperties;
import com.qualator.keygencli.crypto.MetaEcKey;
import com.qualator.keygencli.crypto.MetaEcKeyGenerator;
import com.qualator.keygencli.didresolver.DidDocumentMain;
import com.qualator.keygencli.didresolver.DidPublicKey;
import com.qualator.keygencli.result.FileZipper;
import com.qualator.keygencli.result.ReportContent;
import com.qualator.keygencli.result.TemplateRenderer;
import com.qualator.keygencli.util.EcdsaUtils;
import com.qualator.keygencli.util.Web3jUtils;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;

@Service
public class QualatorSdkFileWrapper {
	private static final Logger log = LoggerFactory.getLogger(QualatorSdkFileWrapper.class);

	/**
	 * File-name timestamp: fourteen digits from year to second with no separators, so report names
	 * sort by time.
	 */
	private static final String DF_SIMPLE_DATETIME = "yyyyMMddHHmmss";
	private static final String DF_CONTENT_DATETIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The JVM's working directory; reports go here unless an output directory is given.
	 */
	public static final String currPath = System.getProperty("user.dir");
	private static final String filePrefix = "QUALATOR-KEY-GENERATION-REPORT-";

	/**
	 * Supplies the server and resolver base URLs for both networks.
	 */
	@Autowired
	private DelegatorProperties delegatorProperties;

	// keeps key material out of the log output; the report file still gets it
	@JsonIgnoreProperties({"privateKey", "privateKeyHex", "jwkString"})
	private abstract static class ReportLogView {
	}

	/**
	 * A null network throws NullPointerException at the server choice, before anything is written.
	 */
	public void createAndRegister(ProxyParameter parameter)
			throws Exception {
		// Only the name "testnet", in any case, selects the testnet server, as it does the DID and resolver below.
		QualatorSdk qualatorDelegator = new QualatorSdk(parameter.getNetwork().equalsIgnoreCase("testnet") ? delegatorProperties.getServerTestnetUrl() : delegatorProperties.getServerUrl());
		log.info("######### ProxyParameter : network={}, outputDirectory={}", parameter.getNetwork(), parameter.getOutputDirectory());

		ReportContent report = new ReportContent();
		String network = parameter.getNetwork();
		String password = parameter.getPassword();
		report.setNetwork(network);

		// The .txt is the plain report that the .zip wraps. A non-null output directory replaces
		// the working directory in both names.
		String sourceFileName = currPath + File.separator + filePrefix + this.dateFormat() + ".txt";
		String destinationZipFileName = currPath + File.separator + filePrefix + this.dateFormat() + ".zip";
		if (parameter.getOutputDirectory() != null) {
			sourceFileName = parameter.getOutputDirectory() + File.separator + filePrefix + this.dateFormat() + ".txt";
			destinationZipFileName = parameter.getOutputDirectory() + File.separator + filePrefix + this.dateFormat() + ".zip";
		}
		log.info("0. 생성되는 파일명: {}", destinationZipFileName);

		// Stamps the report in Seoul time whatever the host time zone is.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DF_CONTENT_DATETIME);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String contentCreatedAt = dateFormatter.format(new Date());
		report.setCreatedAt(contentCreatedAt);

		MetaEcKeyGenerator metaEcKeyGenerator = new MetaEcKeyGenerator();
		MetaEcKey metaEcKey = metaEcKeyGenerator.generateRandomKey();
		// The mix-in attaches ReportLogView's ignore list to ReportContent for this writer only;
		// TemplateRenderer renders the report without it.
		ObjectWriter objectWriter = new ObjectMapper().addMixIn(ReportContent.class, ReportLogView.class).writerWithDefaultPrettyPrinter();
		report.setPrivateKey(metaEcKey.getPrivateKey().toString());
		report.setPrivateKeyHex(metaEcKey.getPrivateKeyHex());
		report.setPublicKey(metaEcKey.getPublicKey().toString());
		report.setPublicKeyHex(metaEcKey.getPublicKeyHex());
		log.info("1. [added] generation key = " +objectWriter.writeValueAsString(report));

		// This is the same derivation QualatorSdk performs, so this address matches the one the
		// registration sends.
		ECKeyPair ecKeyPair = ECKeyPair.create(metaEcKey.getPrivateKey());
		Credentials credentials = Credentials.create(ecKeyPair);
		String address = credentials.getAddress();
		report.setAddress(address);
		log.info("2. [added] address = " +objectWriter.writeValueAsString(report));

		String txHash = qualatorDelegator.createMetaIdAndRegister(metaEcKey);
		report.setMetaIdRegisterTxHash(txHash);
		log.info("3. [added] metaId register txHash = " +objectWriter.writeValueAsString(report));
		log.info("[wait meta-id-create-tx-receipt]");
		// The public key is added only after this call returns for the identity transaction.
		Web3jUtils.ethGetTransactionReceipt(qualatorDelegator.getWeb3j(), txHash);
		log.info("[confirm meta-id-create-tx-receipt]");

		// ECKeyPair.create keeps the given value, so this is the same private key that metaEcKey
		// holds.
		String addPublicKeyTxHash = qualatorDelegator.addPublicKey(ecKeyPair.getPrivateKey());
		report.setPublicKeyRegisterTxHash(addPublicKeyTxHash);
		log.info("4. [added] metaId register txHash = " +objectWriter.writeValueAsString(report));
		log.info("[wait add-publickey-tx-receipt]");
		Web3jUtils.ethGetTransactionReceipt(qualatorDelegator.getWeb3j(), addPublicKeyTxHash);
		log.info("[confirm add-publickey-tx-receipt]");

		String metaId;
		try {
			metaId = qualatorDelegator.getMetaId(address);
		} catch (IOException | JSONRPCException e) {
			// The identity is registered by now, so the report still keeps its key.
			log.error("5. metaId 조회 실패로 종료함. 생성되는 .zip 파일명: {}", destinationZipFileName, e);
			// The lookup failure is recorded as a failed key-registration test; metaId and did
			// stay unset in the report.
			report.setPublicKeyRegisterTestResult("failure");
			FileZipper fileZipper = new FileZipper();
			fileZipper.createReportFile(sourceFileName, TemplateRenderer.renderReport(report));
			fileZipper.zip(sourceFileName, destinationZipFileName, password);
			return;
		}
		report.setMetaId(metaId);
		String did;
		String didResolverUrl;
		// Only the name "testnet", in any case, gets the testnet DID prefix and resolver, as it
		// gets the testnet server above.
		if (network.equalsIgnoreCase("testnet")) {
			// substring(2) drops the 0x from the EIN hex and leaves its 64 hex digits.
			did = "did:meta:testnet:" + metaId.substring(2);
			// The DID is appended directly to the configured base URL, which therefore supplies
			// any separator the resolver needs.
			didResolverUrl = delegatorProperties.getResolverTestnetUrl() + did;
		} else {
			did = "did:meta:" + metaId.substring(2);
			didResolverUrl = delegatorProperties.getResolverMainnetUrl() + did;
		}
		report.setDid(did);
		report.setDidResolverUrl(didResolverUrl);
		log.info("5. [added] metaId 조회결과 = " +objectWriter.writeValueAsString(report));

		// These stay empty unless the resolver check succeeds, and they are read only after it
		// does.
		String kid = "";
		String publicKeyHex = "";
		try {
			log.info("[JWT didResolverUrl: {}, did: {}", didResolverUrl, did);

			RestTemplate restTemplate = new RestTemplate();
			DidDocumentMain didDocumentMain = restTemplate.getForObject(didResolverUrl, DidDocumentMain.class);
			log.info("[JWT] didDocument: {}, did: {}", didDocumentMain, did);

			// Only the first listed key is checked; an empty list throws
			// IndexOutOfBoundsException, which is caught below.
			DidPublicKey didPublicKey = didDocumentMain.getDidDocument().getDidPublicKeys().get(0);
			kid = didPublicKey.getId();
			// Once the check below passes, this equals the local getPublicKeyHex(), because the
			// resolved value must then be 04 followed by it.
			publicKeyHex = didPublicKey.getPublicKeyHex().substring(2);

			// Adds 04, the uncompressed-point marker, so the local key has the same form as the
			// resolver's key.
			String localPublicKeyHex = "04" + metaEcKey.getPublicKeyHex();
			// A mismatch throws IllegalArgumentException. It, an HTTP error, and an answer with no
			// document or key all lead to a report of failure below.
			Assert.isTrue(localPublicKeyHex.equals(didPublicKey.getPublicKeyHex()), "생성된 publicKeyHex 와 등록된 pubilcKeyHex 와 동일해야 한다.");
			report.setPublicKeyRegisterTestResult("success");
			// The same key id, held in kid, becomes the JWT key id when the token is signed below.
			report.setJwtKeyId(didPublicKey.getId());
			log.info("6. [added] did resolver 검증결과 = " +objectWriter.writeValueAsString(report));
		} catch (RestClientException | IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
			log.error("did resolver check failed: {}", e.getMessage(), e);
			report.setPublicKeyRegisterTestResult("failure");
			log.info("6. [added] did resolver 검증결과 = " +objectWriter.writeValueAsString(report));
			log.error("7. did resolver 검증 실패로 종료함. 생성되는 .zip 파일명: {}", destinationZipFileName);

			FileZipper fileZipper = new FileZipper();
			String content = TemplateRenderer.renderReport(report);
			fileZipper.createReportFile(sourceFileName, content);
			fileZipper.zip(sourceFileName, destinationZipFileName, password);
			return;
		}

		// JWT prepared signature test
		JWTClaimsSet jwtClaimsSet = EcdsaUtils.testClaimSet(did);
		// Signs the claims for this DID with the local private key, using the resolved key id as
		// kid.
		String signedJwt = EcdsaUtils.signedJwt(kid, metaEcKey.getPrivateKeyHex(), jwtClaimsSet);
		log.debug("signedJwt = {},", signedJwt);

		PublicKey publicKey = EcdsaUtils.getPublicKey(publicKeyHex);
		// Builds a secp256k1 JWK from the resolved public key and adds the local private key. A
		// public-only copy is used for verification, while the full JWK, private part included,
		// goes into the report.
		ECKey ecKeyPublic = new ECKey.Builder(Curve.P_256K, (ECPublicKey)publicKey).build();
		ECKey ecKey = new ECKey.Builder(ecKeyPublic).privateKey(metaEcKey.getEcPrivateKey()).build();
		ECKey ecPublicJWK = ecKey.toPublicJWK();
		report.setJwkString(ecKey.toJSONObject().toJSONString());

		SignedJWT receivedJwt = SignedJWT.parse(signedJwt);
		ECDSAVerifier verifier = new ECDSAVerifier(ecPublicJWK);
		// The JDK's own EC provider no longer verifies over secp256k1.
		verifier.getJCAContext().setProvider(new BouncyCastleProvider());
		// Success means a token signed with the local private key checks out under the key the
		// resolver returned.
		boolean verify = receivedJwt.verify(verifier);

		// A failed verification is only recorded; the report is written below exactly as it is on
		// success.
		if (!verify) {
			log.error("Verification failed. publicKeyHex: {}", publicKeyHex);
			report.setJwtSignVerifyTestResult("failure");
			log.info("7. [added] jwt Sign/Verify 검증결과 = " +objectWriter.writeValueAsString(report));
			log.error("8. [최종실패] jwt Sign/Verify 검증 실패로 종료함. 생성되는 .zip 파일명: {}", destinationZipFileName);
		} else {
			report.setJwtSignVerifyTestResult("success");
			log.info("7. [added] jwt Sign/Verify 검증결과 = " +objectWriter.writeValueAsString(report));
			log.info("8. [최종완료] jwt Sign/Verify 성공. 생성되는 .zip 파일명: {}", destinationZipFileName);
		}

		FileZipper fileZipper = new FileZipper();
		String content = TemplateRenderer.renderReport(report);
		fileZipper.createReportFile(sourceFileName, content);
		fileZipper.zip(sourceFileName, destinationZipFileName, password);
	}

	/**
	 * Formats the current instant with the file-name pattern in Seoul time, so names don't depend
	 * on the host time zone.
	 */
	private String dateFormat() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DF_SIMPLE_DATETIME);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

		return dateFormatter.format(new Date());
	}
}
