package com.qualator.keygencli.result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Writes the rendered report and packs it into a password-protected zip. The plain report holds
 * the private key, so it is removed once the zip is written.
 */
public class FileZipper {

    public void createReportFile(String path, String content) throws IOException {
        Files.writeString(Path.of(path), content, StandardCharsets.UTF_8);
    }

    public void zip(String source, String destination, String password) throws IOException {
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(EncryptionMethod.AES);
        try (ZipFile zipFile = new ZipFile(destination, password.toCharArray())) {
            zipFile.addFile(new File(source), zipParameters);
        }
        Files.delete(Path.of(source));
    }

}
