package com.qualator.keygencli.result;

import lombok.Data;

/**
 * Generates the getters that TemplateRenderer reads into the model map.
 */
@Data

public class ReportContent {

    /**
     * FreeMarker template filled by TemplateRenderer. Each ${name} needs a matching key in its
     * model map; a null value renders as empty text. The closing quotes sit on the last line,
     * so the text has no trailing newline.
     */
    public static final String CONTENT = """
################################################################################## 
# ©Qualator. All Rights Reserved.
# 본 스크립트는 메타디움 ${network} 에서 키, META_ID 생성, 메타디움에 등록 및 검증한 결과를 보여줍니다.
# 1. 키 생성(ECDSA secp256k1) (프라이빗키/퍼블릭키)
# 2. META_ID, DID 생성 후 메타디움 등록
# 3. 생성된 퍼블릭키를 메타디움에 등록
# 4. 생성된 DID를 DID Resolver로 검증한 결과
# 5. JWT를 생성된 프라이빗키로 서명하고 메타디움에 등록된 퍼블릭키로 검증한 결과
################################################################################## 

* 생성일시: ${createdAt}
* 네트워크: ${network}

* privateKey: ${privateKey}
* privateKeyHex: ${privateKeyHex}
* publicKey: ${publicKey}
* publicKeyHex: ${publicKeyHex}
* address: ${address}
* metaId: ${metaId}
* META_ID 등록 트랜잭션 해시: ${metaIdRegisterTxHash}
* DID: ${did}
* DID Resolver URL: ${didResolverUrl}
* 퍼블릭키 등록 트랜잭션 해시: ${publicKeyRegisterTxHash}
* JWT KeyId: ${jwtKeyId}
* jwk: ${jwkString}
* 퍼블릭키 등록 검증결과: ${publicKeyRegisterTestResult}
* JWT sign/verify 테스트 결과: ${jwtSignVerifyTestResult}""";


    private String network;
    private String createdAt;
    private String privateKey;
    private String privateKeyHex;
    private String publicKey;
    private String publicKeyHex;
    private String address;
    private String metaIdRegisterTxHash;
    private String metaId;
    private String did;
    private String didResolverUrl;
    private String publicKeyRegisterTxHash;
    private String jwtKeyId;
    private String jwkString;
    private String publicKeyRegisterTestResult;
    private String jwtSignVerifyTestResult;
}
