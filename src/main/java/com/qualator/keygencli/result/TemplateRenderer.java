package com.qualator.keygencli.result;

import freemarker.cache.ByteArrayTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service

public class TemplateRenderer {

    /**
     * Fills CONTENT from report. A placeholder whose value is null renders as empty text. Any other
     * failure is thrown, so no empty report is written in place of the keys.
     */
    public static String renderReport(final ReportContent report) {
        final Map<String, Object> contentMap = resolveContentMap(report);
        Configuration configuration = new Configuration(new Version(2, 3, 28));

        // The template bytes are encoded as UTF-8 below, so this must stay UTF-8 for the Korean
        // text to decode correctly.
        configuration.setDefaultEncoding("UTF-8");
        // Fields not reached on the resolver-failure path stay null and must not empty the report.
        configuration.setClassicCompatible(true);
        ByteArrayTemplateLoader templateLoader = new ByteArrayTemplateLoader();
        // Registered under the same name that getTemplate looks up. If the names differ, the
        // lookup fails.
        templateLoader.putTemplate("result.ftl", ReportContent.CONTENT.getBytes(StandardCharsets.UTF_8));

        configuration.setTemplateLoader(templateLoader);
        try {
            Template template = configuration.getTemplate("result.ftl");
            return processTemplateIntoString(template, contentMap);
        } catch (Exception e) {
            throw new IllegalStateException("report rendering failed", e);
        }
    }

    private static String processTemplateIntoString(final Template template, final Object model) throws IOException, TemplateException {
        final StringWriter result = new StringWriter();
        template.process(model, result);
        return result.toString();
    }

    /**
     * Keys must match the ${...} names in CONTENT exactly.
     */
    private static Map<String, Object> resolveContentMap(final ReportContent report) {
        final Map<String, Object> content = new HashMap<>();
        content.put("network", report.getNetwork());
        content.put("createdAt", report.getCreatedAt());
        content.put("privateKey", report.getPrivateKey());
        content.put("privateKeyHex", report.getPrivateKeyHex());
        content.put("publicKey", report.getPublicKey());
        content.put("publicKeyHex", report.getPublicKeyHex());
        content.put("address", report.getAddress());
        content.put("metaId", report.getMetaId());
        content.put("metaIdRegisterTxHash", report.getMetaIdRegisterTxHash());
        content.put("did", report.getDid());
        content.put("didResolverUrl", report.getDidResolverUrl());
        content.put("publicKeyRegisterTxHash", report.getPublicKeyRegisterTxHash());
        content.put("jwtKeyId", report.getJwtKeyId());
        content.put("jwkString", report.getJwkString());
        content.put("publicKeyRegisterTestResult", report.getPublicKeyRegisterTestResult());
        content.put("jwtSignVerifyTestResult", report.getJwtSignVerifyTestResult());
        return content;
    }

}
