package com.telmevel.app;

import android.content.Context;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * App ka ADB connection manager. Phone ki pehchaan (RSA key + self-signed certificate) ek baar banti hai
 * aur app ki files mein rehti hai -- ek baar pair hua TV baad mein bina code ke connect le leta hai.
 */
public class UmAdbManager extends AbsAdbConnectionManager {

  static UmAdbManager instance;

  final PrivateKey key;
  final Certificate cert;

  static synchronized UmAdbManager get(Context c) throws Exception {
    if (instance == null) instance = new UmAdbManager(c.getApplicationContext());
    return instance;
  }

  // Shared instance aur uska connection chhod do (agli baar files se naya banega).
  static synchronized void reset() {
    if (instance != null) instance.disconnect();
    instance = null;
  }

  UmAdbManager(Context c) throws Exception {
    File keyFile = new File(c.getFilesDir(), "adb.key");
    File certFile = new File(c.getFilesDir(), "adb.crt");
    if (!keyFile.exists() || !certFile.exists()) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      X500Name name = new X500Name("CN=TelmeVel");
      Date now = new Date();
      byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
          new Date(now.getTime() + 3650L * 86_400_000L), name, kp.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
      Files.write(keyFile.toPath(), kp.getPrivate().getEncoded());
      Files.write(certFile.toPath(), der);
    }
    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
    cert = CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
  }

  @Override protected PrivateKey getPrivateKey() { return key; }

  @Override protected Certificate getCertificate() { return cert; }

  @Override protected String getDeviceName() { return "TelmeVel"; }
}
