/*
 * Wraps a COM certificate-manager component through JACOB, so Java callers can read certificates
 * and device state, sign and verify, encrypt and envelope text, hash data, and encrypt or decrypt
 * files. Each instance holds one COM object, and every public method writes the Licence property
 * on it before doing its work. Each method then picks a certificate, device, Util or Pkcs7
 * sub-object from that component and calls one method on it. The component's ComFailException is
 * mostly rethrown, but Login and Logout turn it into false, and GetCertCount turns any Throwable
 * into 0. The field fileKeyB64 links the two-argument EncryptFile to the two-argument DecryptFile,
 * so those two must be called in that order on the same instance.
 */
package com.tellafen.p11;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;

import java.util.HashMap;
import java.util.Map;

public class P11UtilJar {
    /**
     * The component is created while the instance is built, so constructing P11UtilJar fails with
     * a JACOB exception if the "TellafenP11X.CertMgr" ProgID cannot be instantiated. Each P11UtilJar
     * holds its own COM object.
     */
    ActiveXComponent certMgrObj = new ActiveXComponent("TellafenP11X.CertMgr");
    /**
     * This is the dispatch of the same component, used only to write the Licence property while
     * methods are called through certMgrObj. Java runs field initializers in textual order, so
     * this line must stay below certMgrObj or getObject would run on a null reference.
     */
    Dispatch disp = certMgrObj.getObject();
    /**
     * 两参数EncryptFile随机产生的对称密钥，两参数DecryptFile用它解密
     */
    String fileKeyB64;

    /**
     * 获取指定序号的签名证书信息
     *
     * @param certIndex 第几把证书序号
     * @return result每项参数说明参照注释
     * @throws Exception ComFailException
     */
    public Map<String, Object> GetSignCert(int certIndex)
            throws Exception {
        // Apart from GetCertB64, the values stored here are the raw JACOB Variant objects that
        // Dispatch.call returns, so callers must convert them with getString, getBoolean and the
        // like.
        Map<String, Object> result = new HashMap<String, Object>();
        // This write happens before the try, so a failure while setting the Licence propagates
        // directly. The same holds in every method, including those that otherwise swallow COM
        // errors.
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // certIndex is passed through unchanged. An index the component does not accept
            // comes back as ComFailException.
            Dispatch dCert = Dispatch.call(certMgrObj,"GetSignCert",certIndex).getDispatch();

            result.put("GetCertB64", Dispatch.call(dCert,"GetCertB64").getString());//证书的base64编码
            result.put("Version", Dispatch.call(dCert,"Version"));//证书版本
            result.put("GetSerialNumber", Dispatch.call(dCert,"GetSerialNumber"));//证书序列号
            result.put("GetSignMethod", Dispatch.call(dCert,"GetSignMethod"));//签名算法
            // Each map key is the COM method name plus "-" plus the name-attribute code passed to
            // it. For example, GetIssuerItem with "CN" is stored under "GetIssuerItem-CN".
            result.put("GetIssuerItem-C", Dispatch.call(dCert,"GetIssuerItem","C"));//颁发者国家或地区
            result.put("GetIssuerItem-S", Dispatch.call(dCert,"GetIssuerItem","S"));//颁发者省市或地区
            result.put("GetIssuerItem-L", Dispatch.call(dCert,"GetIssuerItem","L"));//颁发者城市地区
            result.put("GetIssuerItem-O", Dispatch.call(dCert,"GetIssuerItem","O"));//颁发者机构
            result.put("GetIssuerItem-OU", Dispatch.call(dCert,"GetIssuerItem","OU"));//颁发者二级机构
            result.put("GetIssuerItem-CN", Dispatch.call(dCert,"GetIssuerItem","CN"));//颁发者机构名称
            result.put("GetSubjectItem-O", Dispatch.call(dCert,"GetSubjectItem","O"));//持有者所在机构
            result.put("GetSubjectItem-OU", Dispatch.call(dCert,"GetSubjectItem","OU"));//持有者所在机构组织
            result.put("GetSubjectItem-CN", Dispatch.call(dCert,"GetSubjectItem","CN"));//持有者名称
            result.put("NotAfter", Dispatch.call(dCert,"NotAfter"));//证书有效期：终止
            result.put("NotBefore", Dispatch.call(dCert,"NotBefore"));//证书有效期：起始
            result.put("IsEncryptCert", Dispatch.call(dCert,"IsEncryptCert"));//判断是否为加密证书
            result.put("IsSignCert", Dispatch.call(dCert,"IsSignCert"));//判断是否为签名证书
        } catch (ComFailException e) {
            // A failure on any single attribute call propagates, so callers never receive a partly
            // filled map.
            result = null;
            throw e;
        }
        return result;
    }

    /**
     * 用证书公钥进行加密并返回加密后的字符串
     *
     * @param src
     * @return
     * @throws Exception
     */
    public String EncryptB64(String src) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // The encryption certificate is chosen again on every call. DecryptB64, EncryptText,
            // DecryptText and the envelope methods reach their certificate the same way, so each
            // works on whatever certificate the component picks at that moment.
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            result = Dispatch.call(dCert,"EncryptB64",src).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }


    /**
     * 用证书私钥对加密后字符串进行解密并返回解密后的字符串
     *
     * @param src
     * @return
     * @throws Exception
     */
    public String DecryptB64(String src) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            // The Base64 input is passed unchanged, and the decoding and private-key work happen
            // inside the component.
            result = Dispatch.call(dCert,"DecryptB64",src).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 生成密钥
     *
     * @param name
     * @param alg
     * @return
     * @throws Exception
     */
    public long GenerateKey(String name, int alg) throws Exception {
        long result = 0;
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // Key generation runs on the device object, not on a certificate. Name and alg are
            // forwarded as they stand.
            Dispatch dDevice = Dispatch.call(certMgrObj,"SelectDevice").getDispatch();
            // The returned Variant is read with getLong, so the component's result must convert to
            // a long value.
            result = Dispatch.call(dDevice,"GenerateKey",name,alg).getLong();
        } catch (ComFailException e) {
            result = 0;
            throw e;
        }

        return result;
    }

    /**
     * 计算数据摘要
     *
     * @param text
     * @param hashAlg
     * @return
     * @throws Exception
     */
    public String HashText(String text, int hashAlg) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // Util is reached as a property of the component, not through a method call, and the
            // file methods obtain it the same way. The hashAlg value is forwarded unchanged, and
            // the component defines its meaning.
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            result = Dispatch.call(dUtil,"HashText",text,hashAlg).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 签名待验证数据
     *
     * @param src
     * @param signAlg
     * @return
     * @throws Exception
     */
    public String SignText(String src, int signAlg) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // Signing uses the certificate returned by SelectSignCert, and VerifySignatureText
            // selects the same way, so sign and verify agree only when both calls pick the same
            // certificate.
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectSignCert").getDispatch();
            result = Dispatch.call(dCert,"SignText",src,signAlg).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 验证签名结果
     *
     * @param src
     * @param signature
     * @param hashAlg
     * @return
     * @throws Exception
     */
    public boolean VerifySignatureText(String src, String signature, int hashAlg) throws Exception {
        boolean result = false;
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectSignCert").getDispatch();
            // Any value this call returns is discarded. The method returns true whenever the call
            // completes without ComFailException and never returns false itself, so a failed check
            // is visible to callers only as that exception.
            Dispatch.call(dCert,"VerifySignatureText", src, signature, hashAlg);
            result = true;
        } catch (ComFailException e) {
            throw e;
        }
        return result;
    }

    /**
     * 获取设备信息，SN号, isOnline,Logined,SupportIeProtectedMode,FreeSpace, RequireLogin, IsPinLocked, RetryTime, DeviceType
     *
     * @return
     * @throws Exception
     */
    public Map<String, Object> SelectDevice() throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // The keys filled here match the device part of GetCert, except that "Name" is not
            // read here.
            Dispatch dDevice = Dispatch.call(certMgrObj,"SelectDevice").getDispatch();
            result.put("SN",Dispatch.call(dDevice,"SN"));//设备序列号
            result.put("IsOnline",Dispatch.call(dDevice,"IsOnline"));//设备是否在线
            result.put("Logined",Dispatch.call(dDevice,"Logined"));//设备是否已经登录
            result.put("SupportIeProtectedMode",Dispatch.call(dDevice,"SupportIeProtectedMode"));//是否支持IE保护模式
            result.put("FreeSpace",Dispatch.call(dDevice,"FreeSpace"));//设备剩余空间
            result.put("RequireLogin",Dispatch.call(dDevice,"RequireLogin"));//设备是否需要登录才能使用
            result.put("IsPinLocked",Dispatch.call(dDevice,"IsPinLocked"));//登录失败次数是否超限
            result.put("RetryTime",Dispatch.call(dDevice,"RetryTime"));//PIN尝试重试次数
            result.put("DeviceType",Dispatch.call(dDevice,"DeviceType"));//设备类型
        } catch (ComFailException e) {
            result = null;
            throw e;
        }

        return result;
    }

    /**
     * 使用加密证书做数字信封封装
     * @param src
     * @param envelopType 加密算法
     * @return
     * @throws Exception
     */
    public String EnvelopText(String src, int envelopType) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            // The encryption certificate is exported as Base64 so it can be handed to the PKCS#7
            // object as the envelope recipient.
            String strCertB64 = Dispatch.call(dCert,"GetCertB64").getString();

            // A new Pkcs7 object is created for each call, so recipients from earlier calls never
            // accumulate. AddRecipientCert must come before EnvelopText.
            Dispatch dPkcs7 = Dispatch.call(certMgrObj,"CreatePkcs7").getDispatch();
            Dispatch.call(dPkcs7,"AddRecipientCert",strCertB64);
            // The envelopType value selects the symmetric algorithm and is forwarded without
            // checking.
            result = Dispatch.call(dPkcs7,"EnvelopText",src,envelopType).getString();

        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 使用证书数字解封装
     * @param encryptedData
     * @return
     * @throws Exception
     */
    public String UnEnvelopText(String encryptedData) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            String strCertB64 = Dispatch.call(dCert,"GetCertB64").getString();

            Dispatch dPkcs7 = Dispatch.call(certMgrObj,"CreatePkcs7").getDispatch();
            // The same encryption certificate is registered as recipient before unenveloping,
            // mirroring EnvelopText, so the component can match the envelope to that certificate.
            Dispatch.call(dPkcs7,"AddRecipientCert",strCertB64);
            result = Dispatch.call(dPkcs7,"UnEnvelopText",encryptedData).getString();

        } catch (ComFailException e) {
            result = "";
            throw e;
        }

        return result;
    }


    /**
     * 选择证书并返回其信息
     *
     * @return 证书信息
     * @throws Exception ComFailException
     */
    public Map<String, Object> SelectCert() throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // The key set differs from GetSignCert and GetCert: there is no GetSerialNumber or
            // GetIssuerItem-S here, and GetSubjectItem-C appears only here. Callers should not
            // assume one shared set of keys.
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectCert").getDispatch();
            result.put("GetCertB64", Dispatch.call(dCert,"GetCertB64").getString());//证书的base64编码
            result.put("Version", Dispatch.call(dCert,"Version"));//证书版本
            result.put("GetSignMethod", Dispatch.call(dCert,"GetSignMethod"));//签名算法
            result.put("GetIssuerItem-C", Dispatch.call(dCert,"GetIssuerItem","C"));//颁发者国家或地区
            result.put("GetIssuerItem-L", Dispatch.call(dCert,"GetIssuerItem","L"));//颁发者城市地区
            result.put("GetIssuerItem-O", Dispatch.call(dCert,"GetIssuerItem","O"));//颁发者机构
            result.put("GetIssuerItem-OU", Dispatch.call(dCert,"GetIssuerItem","OU"));//颁发者二级机构
            result.put("GetIssuerItem-CN", Dispatch.call(dCert,"GetIssuerItem","CN"));//颁发者机构名称
            result.put("GetSubjectItem-C", Dispatch.call(dCert,"GetSubjectItem","C"));//持有者国家或地区
            result.put("GetSubjectItem-O", Dispatch.call(dCert,"GetSubjectItem","O"));//持有者所在机构
            result.put("GetSubjectItem-OU", Dispatch.call(dCert,"GetSubjectItem","OU"));//持有者所在机构组织
            result.put("GetSubjectItem-CN", Dispatch.call(dCert,"GetSubjectItem","CN"));//持有者名称
            result.put("NotAfter", Dispatch.call(dCert,"NotAfter"));//证书有效期：终止
            result.put("NotBefore", Dispatch.call(dCert,"NotBefore"));//证书有效期：起始
            result.put("IsEncryptCert", Dispatch.call(dCert,"IsEncryptCert"));//判断是否为加密证书
            result.put("IsSignCert", Dispatch.call(dCert,"IsSignCert"));//判断是否为签名证书
        } catch (ComFailException e) {
            result = null;
            throw e;
        }

        return result;
    }


    /**
     * 使用证书公钥加密一段话
     * @param src
     * @return
     * @throws Exception
     */
    public String EncryptText(String src) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            // This is a separate COM method from EncryptB64 on the same selected certificate.
            // Results from one pair should be decrypted with the matching method of that pair.
            result = Dispatch.call(dCert,"EncryptText",src).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }


    /**
     * 使用证书私钥解密一段话
     * @param src
     * @return
     * @throws Exception
     */
    public String DecryptText(String src) throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectEncryptCert").getDispatch();
            result = Dispatch.call(dCert,"DecryptText",src).getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 使用随机产生的对称密钥加密一个文件
     * @param src
     * @param des
     * @throws Exception
     */
    public void EncryptFile(String src, String des) throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            // The key is stored in the field before the file is encrypted. This lets the later
            // two-argument DecryptFile on this instance reuse it.
            fileKeyB64=Dispatch.call(dUtil,"GenerateFileKeyB64").getString();//获取随机对称密钥
            Dispatch.call(dUtil,"EncryptFile",fileKeyB64,src,des);//用对称密钥加密文件
        } catch (ComFailException e) {
            throw e;
        }
    }

    /**
     * 使用指定的对称密钥加密一个文件
     * @param keyBase64
     * @param src
     * @param des
     * @throws Exception
     */
    public void EncryptFile(String keyBase64, String src, String des) throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            // The caller owns this key, for example one from GenerateFileKeyB64, and must pass the
            // same value to the three-argument DecryptFile.
            Dispatch.call(dUtil,"EncryptFile",keyBase64,src,des);
        } catch (ComFailException e) {
            throw e;
        }
    }

    /**
     * 使用两参数EncryptFile随机产生的对称密钥解密一个文件
     * @param src
     * @param des
     * @throws Exception
     */
    public void DecryptFile(String src, String des) throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            // This relies on fileKeyB64 having been set by an earlier two-argument EncryptFile on
            // this instance. Until then, the field is still null when it is passed to the
            // component.
            Dispatch.call(dUtil,"DecryptFile",fileKeyB64,src,des);
        } catch (ComFailException e) {
            throw e;
        }
    }

    /**
     * 使用指定的对称密钥解密一个文件
     * @param keyBase64
     * @param src
     * @param des
     * @throws Exception
     */
    public void DecryptFile(String keyBase64, String src, String des) throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            Dispatch.call(dUtil,"DecryptFile",keyBase64,src,des);
        } catch (ComFailException e) {
            throw e;
        }
    }

    /**
     * 获取一个随机生成的对称密钥，用于加解密文件
     * @return
     * @throws Exception
     */
    public String GenerateFileKeyB64() throws Exception {
        String result = "";
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dUtil = certMgrObj.getProperty("Util").toDispatch();
            // The new key is returned but not stored in fileKeyB64, so it has no effect on the
            // two-argument DecryptFile.
            result=Dispatch.call(dUtil,"GenerateFileKeyB64").getString();
        } catch (ComFailException e) {
            result = "";
            throw e;
        }
        return result;
    }

    /**
     * 获取证书数目
     *
     * @return 证书数目，读取出错时为0
     * @throws Exception ComFailException
     */
    public int GetCertCount() throws Exception {
        int result = 0;
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // The count comes from the component's GetSignCertCount call and is read as an int.
            result = Dispatch.call(certMgrObj,"GetSignCertCount").getInt();
        } catch (Throwable e) {
            //读取出错时返回0
            result = 0;
        }
        return result;
    }

    /**
     * 登录设备
     *
     * @param password 设备登录密码
     * @return 是否登录成功
     * @throws Exception
     */
    public boolean Login(String password) throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dDevice = Dispatch.call(certMgrObj,"SelectDevice").getDispatch();
            // The password goes to the device unchanged. Any ComFailException, whether it comes
            // from selecting the device or from the login itself, is reported as false, while
            // other exceptions still propagate.
            Dispatch.call(dDevice,"Login",password);
            return true;
        } catch (ComFailException e) {
            return false;
        }
    }

    /**
     * 设备登出
     * @return
     * @throws Exception
     */
    public boolean Logout() throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            Dispatch dDevice = Dispatch.call(certMgrObj,"SelectDevice").getDispatch();
            // As in Login, a ComFailException from either the device selection or the logout
            // becomes false rather than an exception.
            Dispatch.call(dDevice,"Logout");
            return true;
        } catch (ComFailException e) {
            return false;
        }
    }

    /**
     * 获取指定序号的证书及其所在设备的信息
     *
     * @param certIndex      第几把证书序号
     * @return  result 证书及设备信息
     * @throws Exception     ComFailException
     */
    public Map<String, Object> GetCert(int certIndex)
            throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // The index goes to the component's GetCert method, not GetSignCert, and the
            // certificate attributes and its device's attributes are merged into one map.
            Dispatch dCert = Dispatch.call(certMgrObj,"GetCert",certIndex).getDispatch();

            result.put("GetCertB64", Dispatch.call(dCert,"GetCertB64").getString());
            result.put("Version", Dispatch.call(dCert,"Version"));
            result.put("GetSerialNumber", Dispatch.call(dCert,"GetSerialNumber"));
            result.put("GetSignMethod", Dispatch.call(dCert,"GetSignMethod"));
            result.put("GetIssuerItem-C", Dispatch.call(dCert,"GetIssuerItem","C"));
            result.put("GetIssuerItem-S", Dispatch.call(dCert,"GetIssuerItem","S"));
            result.put("GetIssuerItem-L", Dispatch.call(dCert,"GetIssuerItem","L"));
            result.put("GetIssuerItem-O", Dispatch.call(dCert,"GetIssuerItem","O"));
            result.put("GetIssuerItem-OU", Dispatch.call(dCert,"GetIssuerItem","OU"));
            result.put("GetIssuerItem-CN", Dispatch.call(dCert,"GetIssuerItem","CN"));
            result.put("GetSubjectItem-O", Dispatch.call(dCert,"GetSubjectItem","O"));
            result.put("GetSubjectItem-OU", Dispatch.call(dCert,"GetSubjectItem","OU"));
            result.put("GetSubjectItem-CN", Dispatch.call(dCert,"GetSubjectItem","CN"));
            result.put("NotAfter", Dispatch.call(dCert,"NotAfter"));
            result.put("NotBefore", Dispatch.call(dCert,"NotBefore"));
            result.put("IsEncryptCert", Dispatch.call(dCert,"IsEncryptCert"));
            result.put("IsSignCert", Dispatch.call(dCert,"IsSignCert"));
            // The certificate's login flag is stored as "CertLogined" so it does not collide with
            // the device's "Logined" key below. HashMap.put would otherwise let the device value
            // overwrite it.
            result.put("CertLogined", Dispatch.call(dCert,"Logined"));//证书是否已登录
            result.put("IsSM2Cert", Dispatch.call(dCert,"IsSM2Cert"));//是否是SM2证书
            result.put("IsRSACert", Dispatch.call(dCert,"IsRSACert"));//是否是RSA证书

            // The device is reached from the certificate itself, so these entries describe the
            // device holding this certificate, not whichever device SelectDevice would return.
            Dispatch device = Dispatch.call(dCert,"Device").getDispatch();
            result.put("Name", Dispatch.call(device,"Name"));//设备名称
            result.put("SN", Dispatch.call(device,"SN"));//设备序列号
            result.put("IsOnline", Dispatch.call(device,"IsOnline"));//设备是否在线
            result.put("Logined", Dispatch.call(device,"Logined"));//设备是否已经登录
            result.put("SupportIeProtectedMode", Dispatch.call(device,"SupportIeProtectedMode"));//是否支持IE保护模式
            result.put("FreeSpace", Dispatch.call(device,"FreeSpace"));//设备剩余空间
            result.put("RequireLogin", Dispatch.call(device,"RequireLogin"));//设备是否需要登录才能使用
            result.put("IsPinLocked", Dispatch.call(device,"IsPinLocked"));//登录失败次数是否超限
            result.put("RetryTime", Dispatch.call(device,"RetryTime"));//PIN尝试重试次数
            result.put("DeviceType", Dispatch.call(device,"DeviceType"));//设备类型
        } catch (ComFailException e) {
            result = null;
            throw e;
        }
        return result;
    }


    /**
     * 获取所选证书的有效期截止时间，以double类型的日期值返回
     * @return
     * @throws Exception
     */
    public double GetCertNotAfter() throws Exception {
        Dispatch.put(disp, "Licence", "YOUR_LICENCE_KEY");
        try {
            // SelectCert chooses the certificate, so the date belongs to that certificate and not
            // to any particular index.
            Dispatch dCert = Dispatch.call(certMgrObj,"SelectCert").getDispatch();
            // Variant.getDate yields an OLE Automation date: whole days since 30 December 1899,
            // with the fraction giving the time of day. For example, 1.5 means noon on 31 December
            // 1899.
            return Dispatch.call(dCert,"NotAfter").getDate();
        } catch (ComFailException e) {
            throw e;
        }
    }
}
