/*
 * Builds a binary authentication token from tagged entities and writes it as a version byte
 * followed by tag-length-value records, with an optional Base64 form. Each nested entity class
 * turns one kind of input into payload bytes once, in its constructor, by calling setData. The
 * inputs are UUIDs, hex IDs, text, big-endian ints, digests of the package manifest or signing
 * certificate, a threat bitmap, or an encrypted key. Callers add entities through the put
 * overloads or EntityFactory, and all of these end in one LinkedHashMap keyed by tag, so a later
 * entity under the same tag replaces the earlier one. getLiteCryptoContext returns null until
 * putE2eKeyEntity or putE2eBypassKeyEntity has run. toByteArray fires the completion listener
 * before it writes anything.
 */
package kr.co.zalvevik.eversafe.cert;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 인증 토큰 생성을 위한 Encoder를 명시 합니다.
 */
public class EversafeCertInfoEncoder {

    /**
     * 버전
     */
    public static final int VERSION = 2;

    private static final String TAG = EversafeCertInfoEncoder.class.getSimpleName();

    private static final String DEFAULT_ALGORITHM = "SHA-256";

    /**
     * JSON context holding the raw E2E key in Base64; set by either putE2e method and null before
     * one of them runs.
     */
    private String liteCryptoContext;
    /**
     * Optional listener that toByteArray calls before serializing, so entities it adds are still
     * written.
     */
    private OnCompleteCallbackListener completeCallbackListener;

    // crypto context
    private final static String FMT_CONTEXT = "{\"cryptoContext\":\"%s\"}";

    /**
     * Raw key from the most recent putE2e call; each call generates and overwrites it.
     */
    private byte[] liteKey = null;

    /**
     * Insertion-ordered map that fixes the record order in the token. Putting a tag that is
     * already present replaces its entity without moving its position. A null entity is dropped
     * and null is returned instead of storing it.
     */
    LinkedHashMap<EversafeCertInfo.Tag, Entity> entities = new LinkedHashMap<EversafeCertInfo.Tag, Entity>(){
        @Override
        public Entity put(EversafeCertInfo.Tag key, Entity value) {
            if (value == null) return null;
            return super.put(key, value);
        }
    };

    /**
     * 서버에서 사용되는 digest 타입을 명시합니다.
     *
     */
    private interface DigestAlgorithms {

        /**
         * digest algorithm
         */
        String MD5    = "MD5";

        /**
         * digest algorithm
         */
        String SHA256 = "SHA-256";

    }

    /**
     * 서버에서 규정한 토큰User Data 데이터 입니다.
     */
    static byte [] entityToByte(EversafeCertInfoEncoder.Entity entity){
        // Writes one record: the low byte of the tag code, one length byte, then the payload. A
        // 300-byte payload yields length 0xFF and only its first 255 bytes, and null data yields
        // length 0 with no payload.
        ByteArrayOutputStream bos;
        try {
            
            bos = new ByteArrayOutputStream();
            bos.write((byte)entity.getTag().code);

            byte[] data = entity.toByteArray();

            // Starts at the cap and is lowered for null or short data; a 44-byte digest text gives
            // length 44.
            int length =  255;
            if (data == null) {
                length = 0;
            } else if (data.length <= 255) {
                length = data.length;
            }
            
            bos.write((byte)length);
            // Skipped for zero length, so null data never reaches write.
            if (length > 0) bos.write(data, 0, length);
            
            bos.close();
            data = bos.toByteArray();

            return data;
        } catch (Exception e) {
            // A failure here returns null, and writing that null makes toByteArray return null for
            // the whole token.
            EversafeLog.e(e, TAG, "Entity to byte[] error");
        }

        return null;
    }

    /**
     * Lowercase UUID form checked with matches(), so the whole string must fit; uppercase hex is
     * rejected.
     */
    private static final Pattern uuidPattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200C\u200B]{4}-[0-9a-f]{12}$");

    /**
     * Contract for one token record: a tag plus payload bytes, which may be null to produce an
     * empty record.
     */
    public static interface Entity {
        EversafeCertInfo.Tag getTag() ;
        byte[] toByteArray() ;
    }

    /**
     * Invoked synchronously at the start of toByteArray.
     */
    public static interface OnCompleteCallbackListener {
        void onCompleted();
    }


    /**
     * 사용되는 Data Node를 자동 생성 해주는 Factory 입니다.
     */
    public static final class EntityFactory {
        /**
         * 제공업체에서 제공한 값을 set 합니다.
         */
        public static Entity createRegistrationCodeEntity(byte[] regCode) {
            // The array is stored by reference, so later changes by the caller alter the token.
            return new ByteArrayEntity(EversafeCertInfo.Tag.e_registrationCode, regCode);
        }

        /**
         * 세션 토큰(UUID)을 담습니다.
         */
        public static Entity createSessionTokenEntity(String string) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionToken, string);
        }

        /**
         * otp 인증시 전달된 otp값을 set 합니다.
         */
        public static Entity createOtpEntity(String otp) {
            return new StringEntity(EversafeCertInfo.Tag.e_otp, otp);
        }

        /**
         * otp time
         */
        public static Entity createOtpTimeEntity(long time) {
            // Encoded as decimal text, so a time of 12345 becomes the five ASCII bytes of "12345".
            return new StringEntity(EversafeCertInfo.Tag.e_otp_time, Long.toString(time));
        }

        /**
         * 세션 ID(UUID)를 담습니다.
         */
        public static Entity createSessionIdEntity(String sessionId) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionId, sessionId);
        }

        /**
         * Android 장치의 ID를 명시 합니다.
         */
        public static Entity createDeviceIdEntity(String id) {
            // Odd-length ids switch to the trimmable tag; see AndroidDeviceIdEntity.
            return new AndroidDeviceIdEntity(id);
        }

        /**
         * APK 매니페스트 digest를 명시 합니다.
         */
        public static Entity createApkDigestEntity(String path) {
            return new APKDigestEntity(path);
        }

        /**
         * Shares the package digest tag with the APK variant, so adding both keeps only the one
         * added later.
         */
        public static Entity createAabDigestEntity(String path) {
            return new AABDigestEntity(path);
        }

        /**
         * ARM64 매니페스트 digest를 명시 합니다.
         */
        public static Entity createARM64DigestEntity(String path) {
            return new ARM64DigestEntity(path);
        }

        /**
         * Android 서명 정보를 명시 합니다.
         */
        public static Entity createSignatureDigestEntity(Context context) {
            return new SignatureDigestEntity(context);
        }

        /**
         * 장치의 위협 비트맵을 명시 합니다.
         */
        public static ThreatBitmapEntity createThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            return new ThreatBitmapEntity(threats);
        }

        /**
         * 상태 값을 명시 합니다.
         */
        public static StatusEntity createStatusEntity(EversafeCertInfo.Status status) {
            return new StatusEntity(status);
        }


        /**
         * The bypass methods wrap caller text as given, unlike the JSON put, which drops values of
         * one character or fewer.
         */
        public static Entity bypassPhoneNumber(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, data);
        }

        public static Entity bypassDeviceModel(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_deviceModel, data);
        }

        public static Entity bypassOsVersion(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_osVersion, data);
        }

        public static Entity bypassNetworkType(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_networkType, data);
        }

        public static Entity bypassAndroidArchTypeEntity(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_androidArchType, data);
        }

        public static Entity bypassLibVersion(String data) {
            return new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, data);
        }

        /**
         * 모듈 버전 정보를 명시합니다.
         */
        public static Entity createDependentInfoEntity(String version) {
            return new DependentInfoEntity(version);
        }
    }

    /**
     * 인증 부모들의 부모 입니다.
     */
    abstract static class BaseEntity implements Entity {
        /**
         * Tag and payload; data is filled by setData, which each subclass constructor calls after
         * assigning its own fields.
         */
        EversafeCertInfo.Tag tag;
        byte[] data;

        BaseEntity(EversafeCertInfo.Tag tag) {
            this.tag = tag;
        }

        @Override
        public EversafeCertInfo.Tag getTag() {
            return tag;
        }

        @Override
        public byte[] toByteArray() {
            return data;
        }

        /**
         * Converts the subclass input into data; runs once from the constructor, so the fields it
         * reads must already be set.
         */
        abstract void setData();
    }

    public static class UUIDEntity extends  BaseEntity {

        String uuidString;

        UUIDEntity(EversafeCertInfo.Tag tag, String uuidString) {
            super(tag);
            this.uuidString = uuidString;
            // setData runs only after uuidString is assigned, because it reads that field.
            setData();
        }

        protected boolean isValidUUID(String uuid) {
            try {
                // A null string throws inside matcher and is reported as not valid.
                return uuidPattern.matcher(uuid).matches();
            } catch (Exception e) {
                return false;
            }
        }

        void setData() {
            try{
		                // Failing input lands in the catch below and leaves data null, so the
		                // record goes out with length 0.
		                if (!isValidUUID(uuidString) ) {
			                throw new Exception("Not invalid Data : "+ uuidString);
		                }

                UUID uuid = UUID.fromString(uuidString);
                // Packs the 128 bits big-endian, most significant half first:
                // 00112233-4455-6677-8899-aabbccddeeff gives bytes 00 11 22 through ee ff.
                ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
                bb.putLong(uuid.getMostSignificantBits());
                bb.putLong(uuid.getLeastSignificantBits());
                data = bb.array();

            } catch (Exception e) {
                EversafeLog.e(e, TAG, "make uuid Entity Error : " + e.getMessage());
            }
        }
    }

    public static class HexStringEntity extends BaseEntity {
        String hexString;

        HexStringEntity(EversafeCertInfo.Tag tag, String hexString) {
            super(tag);
this.hexString = hexString;
setData();
        }

        void setData() {
            try {
                // Decodes two hex digits per byte, so "0abc" becomes 0x0A 0xBC; an odd length or a
                // non-hex character throws and leaves data null.
                this.data = Hex.decodeHex(hexString.toCharArray());
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "make HexString Entity Error : " + e.getMessage());
            }
        }
    }

    public static class IntEntity extends BaseEntity {
        int intData = 0;
        IntEntity(EversafeCertInfo.Tag tag, int data) {
            super(tag);
            this.intData = data;
            setData();
        }

        void setData() {
            // 4 byte int (big-endian)
            this.data = new byte[4];
            
            // Big-endian: 0x01020304 becomes 01 02 03 04, and the -1 used for missing time fields
            // becomes FF FF FF FF.
            this.data[3] = (byte) (this.intData & 0xFF);
            this.data[2] = (byte) (( this.intData >> 8 ) & 0xFF );
            this.data[1] = (byte) (( this.intData >> 8 >> 8 ) & 0xFF);
            this.data[0] = (byte) (( this.intData >> 8 >> 8 >>8 ) & 0xFF);

        }

    }
    /**
     * E2E 통신 이후의 인증토큰처리
     */
    public static class E2eEncryptKeyEntity extends BaseEntity {
        byte[] key = null;
        E2eEncryptKeyEntity(byte[] key) {
            super(EversafeCertInfo.Tag.e_encryption_key);
            this.key  = key;
            setData();
        }

        /**
         * 키값에 체크섬을 넣어서 재 반환 합니다.
         */
        byte [] cs(byte[] key){
            // The sum starts at -1 and wraps in byte arithmetic, and the appended byte is its
            // bitwise complement. For key {1, 2}, the sum is 2, ~2 ends in 0xFD, and the result is
            // {1, 2, 0xFD}.
            byte sum = -1;
            for (int idx=0; idx < key.length; idx++) {
                sum += key[idx];
            }
            int crc = 0xFFFFFFFF ^ sum;

            // add sum byte
            byte[] fin = new byte[key.length+1];
            System.arraycopy(key, 0, fin, 0, key.length);
            fin[key.length] = (byte) (crc&0xff);

            return fin;
        }

        void setData() {
            try {
	                // On failure data stays null, but the entity is still stored and produces an
	                // empty record.
	                data = EversafeCrypto.encrypt( cs(key));
            } catch (Exception e) {
	                EversafeLog.e(e, TAG, "Eversafe get public key Error");
            }
        }
    }

    public static class E2eEntity extends BaseEntity {
        int version;
        int randomKey;
        E2eEntity(int version, int randomKey) {
            super(EversafeCertInfo.Tag.e_e2e_randomkey);
            this.version   = version ;
            this.randomKey = randomKey;
            setData();
        }

        void setData() {
            byte[] data = new byte[2];
            this.data = data;
            // set version
            this.data[0] = 0x00;
            // Each byte keeps only the low 8 bits, so version 258 is encoded as 0x02; randomKey is
            // truncated the same way.
            this.data[0] |= (byte)(version & 0xff);

            // set randomkey
            this.data[1] = 0x00;
            this.data[1] |= (byte)(randomKey & 0xff);
        }
    }

    public static class DependentInfoEntity extends StringEntity {
        private static final String FMT = "{ \"moduleVersion\" : \"%s\"}";
        DependentInfoEntity(String version) {
            // Builds a one-field JSON object and substitutes NONE for a null version.
            super(EversafeCertInfo.Tag.e_dependence_info, String.format(FMT, (version ==null)? "NONE": version));
        }
    }

    public static class StringEntity extends BaseEntity {
        String stringData;
        StringEntity(EversafeCertInfo.Tag tag, String string) {
            super(tag);
            this.stringData = string;
            setData();
        }

        void setData() {
            if (stringData != null) {
                // Uses the platform default charset; null input leaves data null and gives an
                // empty record.
                this.data = stringData.getBytes();
            } else {
                this.data = null;
            }
        }
    }

    public static class AndroidDeviceIdEntity extends HexStringEntity {
        AndroidDeviceIdEntity(String id) {
            // An odd-length id is padded with a leading 0 so hex decoding pairs up, and it gets
            // the trimmable tag: "abc" becomes "0abc". A null id throws from this constructor.
            super((id.length() % 2 == 0)? EversafeCertInfo.Tag.e_android_deviceId : EversafeCertInfo.Tag.e_android_deviceId_trimmable, (id.length() % 2 != 0)? ("0"+id) : id);
            
        }
    }

    
    public static class APKDigestEntity extends BaseEntity {
        String apkPath;
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        APKDigestEntity(String apkPath) {
            super(EversafeCertInfo.Tag.e_android_package_digest);
            this.apkPath = apkPath;
            setData();
        }

       
        private byte[]getAppDigest(String apkPath) {
            try {
                // Hashes the raw manifest bytes with SHA-256; a missing file or entry throws, and
                // the catch returns an empty array.
                ZipFile zipFile = new ZipFile(apkPath);
                try {
                ZipEntry entry = zipFile.getEntry(MANIFEST_PATH);
                InputStream ins = zipFile.getInputStream(entry);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[1024];
                int read;
                while ((read = ins.read(buf)) != -1) {
                    messageDigest.update(buf, 0, read);
                }
                zipFile.close();
                ins.close();
                return messageDigest.digest();
                } finally {
                    zipFile.close();
                }
            } catch (Exception e) {
                EversafeLog.e(TAG, "Create APKDigest Failed, %s : %s", apkPath, MANIFEST_PATH);
                return new byte[0];
            }
        }
        
        @Override
        void setData() {
            try {
                // Stores the digest as Base64 text without line breaks, so 32 bytes become 44
                // ASCII bytes, under the 255 cap. An empty digest gives an empty payload.
                this.data = android.util.Base64.encode(this.getAppDigest(this.apkPath), android.util.Base64.NO_WRAP);
            }catch(NullPointerException e){
                EversafeLog.e(e, TAG, "Failed to create app digest");
                
            }catch (Exception e) {
                EversafeLog.e(e, TAG, "App digest Error");
            }

        }
    }


    public static class AABDigestEntity extends BaseEntity {
        String apkPath;
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        AABDigestEntity(String apkPath) {
            super(EversafeCertInfo.Tag.e_android_package_digest);
            this.apkPath = apkPath;
            setData();
        }

       private String bytesToHexString(byte[] bytes) {

            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < bytes.length; i++) {

                // Two lowercase hex digits per unsigned byte; used only for the debug log.
                sb.append(String.format("%02x", bytes[i] & 0xff));

            }

            return sb.toString();

        }

        private byte[]getAabDigest(String apkPath) {
            try {
              
                // Unlike the APK digest, this hashes the manifest text line by line and leaves out
                // the sections for AndroidManifest.xml, res/, lib/ and resources.arsc.
                ZipFile zipFile = new ZipFile(apkPath);

                try {
                ZipEntry entry = zipFile.getEntry(MANIFEST_PATH);

                InputStream ins = zipFile.getInputStream(entry);

                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

                String line = "";

                // Uses the default charset, and readLine strips line terminators, so the hash
                // covers line contents joined without separators.
                BufferedReader br = new BufferedReader(new InputStreamReader(ins));


                EversafeLog.d(TAG, "getAabDigest Start");

                while ((line = br.readLine()) != null) {

                  
                    // Empty lines, such as the blanks between manifest sections, are not hashed.
                    if(line != null && line.length() > 0 ) {

                        // A Name line for one of these paths starts a skipped section; contains
                        // matches the text anywhere in the line.
                        if( line.contains("Name: AndroidManifest.xml") || line.contains("Name: res/") || line.contains("Name: lib/") || line.contains("Name: resources.arsc")) {

                            EversafeLog.d(TAG, "pass hash :  " + line);
                            
                            // skip lines up to and including the entry's digest line
                            while(true) {

                                // Drops the following lines up to and including the first one
                                // containing -Digest:, or up to end of file. Hashing resumes with
                                // the line after that.
                                line = br.readLine();

                                if(line == null) {

                                    break;

                                }

                                if(line.contains("-Digest:")) {

                                    EversafeLog.d(TAG, "pass hash :  " + line);

                                    break;

                                }

                                EversafeLog.d(TAG, "pass hash :  " + line);

                            }
                        }  else {

                            // Every line that is not skipped is hashed in the default charset.
                            messageDigest.update(line.getBytes());

                            
                        }

                      

                    } 
                }

                zipFile.close();
                ins.close();
                br.close();
                return messageDigest.digest();
                } finally {
                    zipFile.close();
                }
            } catch (Exception e) {
                EversafeLog.e(TAG, "Create AABDigest Failed, %s : %s", apkPath, MANIFEST_PATH);
                return new byte[0];
            }
        }
        
        @Override
        void setData() {
            try {

                byte [] result = this.getAabDigest(this.apkPath);

                // An empty result means getAabDigest failed; it still goes through Base64 and
                // yields an empty payload.
                if( result.length == 0) {

                    EversafeLog.d(TAG, "aabDigest length is zero");

                } else {
                    
                    EversafeLog.d(TAG, "getAabDigest : " +  bytesToHexString(result));
                    
                }

                
                this.data = android.util.Base64.encode(result, android.util.Base64.NO_WRAP);

            } catch(NullPointerException e){
                EversafeLog.d(e, TAG, "Failed to create aab digest");
                
            } catch (Exception e) {

                EversafeLog.e(e, TAG, "AAB digest Error");

            }

        }
    }
    

    public static class ARM64DigestEntity extends BaseEntity {
        String apkPath;
        private final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

        ARM64DigestEntity(String apkPath) {
            super(EversafeCertInfo.Tag.e_android_arm64_digest);
            this.apkPath = apkPath;
            setData();
        }

       
        /**
         * Same raw manifest hash as APKDigestEntity, but under the arm64 tag, so it can coexist
         * with the package digest.
         */
        private byte[]getAppDigest(String apkPath) {
            try {
                ZipFile zipFile = new ZipFile(apkPath);
                try {
                ZipEntry entry = zipFile.getEntry(MANIFEST_PATH);
                InputStream ins = zipFile.getInputStream(entry);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[1024];
                int read;
                while ((read = ins.read(buf)) != -1) {
                    messageDigest.update(buf, 0, read);
                }
                zipFile.close();
                ins.close();
                return messageDigest.digest();
                } finally {
                    zipFile.close();
                }
            } catch (Exception e) {
                EversafeLog.e(TAG, "Create ARM64Digest Failed, %s : %s",apkPath,MANIFEST_PATH);
                return new byte[0];
            }
        }
        
        @Override
        void setData() {
            try {
                this.data = android.util.Base64.encode(this.getAppDigest(this.apkPath), android.util.Base64.NO_WRAP);
            }catch(NullPointerException e){
                EversafeLog.e(e, TAG, "Failed to create arm64 digest");
                
            }catch (Exception e) {
                EversafeLog.e(e, TAG, "arm64 digest Error");
            }

        }
    }


    public static class SignatureDigestEntity extends BaseEntity {
        Context context;

        SignatureDigestEntity(Context context) {
            super(EversafeCertInfo.Tag.e_android_signature_digest);
            this.context = context;
            setData();
        }


        private byte[] getSignatureDigest(Context context) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                // On API 28 and later the certificate comes from SigningInfo: the first content
                // signer when there are multiple signers, otherwise the first entry of the signing
                // certificate history. Older releases use the first entry of the deprecated
                // signatures array.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    SigningInfo signingInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                    if(signingInfo.hasMultipleSigners()){
                        messageDigest.update(signingInfo.getApkContentsSigners()[0].toByteArray());
                    }else{
                        messageDigest.update(signingInfo.getSigningCertificateHistory()[0].toByteArray());
                    }
                }else{
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    Signature[] signature = packageInfo.signatures;
                    messageDigest.update(signature[0].toByteArray());
                }
                // Only one certificate is hashed. Any failure, including an empty array, returns
                // an empty digest and so an empty payload.
                return messageDigest.digest();

            } catch (Exception e) {
                EversafeLog.e(TAG, "Create SignatureDigest Failed");
                return new byte[0];
            }
        }
        
        @Override
        void setData() {
            try {

                byte [] result = this.getSignatureDigest(this.context);

                if( result.length == 0) {
                    
                    EversafeLog.d(TAG, "signatureDigest length is zero");
                }

                
                this.data = android.util.Base64.encode(result, android.util.Base64.NO_WRAP);

            } catch(NullPointerException e){
                EversafeLog.d(e, TAG, "Failed to create signature digest");
                
            } catch (Exception e) {

                EversafeLog.e(e, TAG, "Signature digest Error");

            }

        }
    }


    public static class ThreatBitmapEntity extends BaseEntity {
        ArrayList<EversafeThreat> threats;
        ThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            super(EversafeCertInfo.Tag.e_threats);
            this.threats = threats;
            setData();
        }

        void setData() {
            // Two-byte bitmap. Codes above 0xFF set their high byte into byte 0, and other codes
            // go into byte 1. For example, 0x0200 sets 0x02 in byte 0 and 0x04 sets 0x04 in byte
            // 1; the low bits of a high code are dropped.
            this.data = new byte[2];
            this.data[0] = 0x00;
            this.data[1] = 0x00;

            // A null list throws outside the try and escapes the constructor; a failure for one
            // threat is logged and that threat is skipped.
            for (EversafeThreat threat : threats) {
                try {
                    int bitmap = threat.getThreatType().code;
                    if (bitmap > 0xFF) {
                        this.data[0] |= (byte) ((bitmap >> 8) & 0xff);
                    } else {
                        this.data[1] |= (byte) (bitmap & 0xff);
                    }
                } catch ( Exception e){
                    EversafeLog.e(e, TAG, "Thareat Eninity Error.");
                }
            }
        }
    }

    public static class StatusEntity extends ByteEntity {
        StatusEntity(EversafeCertInfo.Status status) {
            // Status code truncated to a single byte.
            super(EversafeCertInfo.Tag.e_status, (byte)status.code);
        }
    }

    // Byte Type Entry
    public static class ByteEntity extends BaseEntity {
        byte byteData;
        ByteEntity(EversafeCertInfo.Tag tag, byte data) {
            super(tag);
            this.byteData = data;
            setData();
        }
        void setData() {
            this.data    = new byte[1];
            this.data[0] = byteData;
        }
    }

    // bytArray Type Entry
    public static class ByteArrayEntity extends BaseEntity {
        ByteArrayEntity(EversafeCertInfo.Tag tag, byte[] data) {
            super(tag);
            // The array is kept by reference and setData does nothing, so a null array gives an
            // empty record.
            this.data = data;
            setData();
        }
        void setData() {
        }
    }

    /**
     * 위협 목록을 추가합니다.
     */
    public EversafeCertInfoEncoder put(ArrayList<EversafeThreat> threats) {
        put(EntityFactory.createThreatBitmapEntity(threats));
        return this;
    }

    public EversafeCertInfoEncoder put(EversafeCertInfo.Status status) {
        put(EntityFactory.createStatusEntity(status));
        return this;
    }

    public EversafeCertInfoEncoder put(EversafeCertInfo.TokenType type) {
        // Token type code truncated to one byte under its own tag.
        put(new ByteEntity(EversafeCertInfo.Tag.e_token_type, (byte)type.code));
        return this;
    }

    public EversafeCertInfoEncoder put(Entity entity) {
        // Every put overload ends here and replaces any entity already stored under this tag.
        entities.put(entity.getTag(), entity);
        return this;
    }


    public EversafeCertInfoEncoder put(JSONObject ret, EversafeCertInfo.Status status) {
        // Copies known fields from a JSON result. Text fields are kept only when longer than one
        // character. Start time, end time, token level and token time become big-endian ints, with
        // -1 when absent, while init_time is added only when present.
        try {
            if (!ret.isNull("phone_number")) {
                String data = ret.getString("phone_number");
                if (data != null && data.length() > 1)
                    put(new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, data));
            }

            if (!ret.isNull("phone_model")) {
                String data = ret.getString("phone_model");
                if (data != null && data.length() > 1)
                    put(new StringEntity(EversafeCertInfo.Tag.e_deviceModel, data));
            }

            if (!ret.isNull("os_version")) {
                String data = ret.getString("os_version");
                if (data != null && data.length() > 1)
                    put(new StringEntity(EversafeCertInfo.Tag.e_osVersion, data));
            }

            if (!ret.isNull("sdk_version")) {
                String data = ret.getString("sdk_version");
                if (data != null && data.length() > 1)
                    put(new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, data));
            }

            if (!ret.isNull("network_type")) {
                String data = ret.getString("network_type");
                if (data != null && data.length() > 1)
                    put(new StringEntity(EversafeCertInfo.Tag.e_networkType, data));
            }

            if (!ret.isNull("init_time")) {
                int intdata = ret.getInt("init_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_init_time, intdata));
                new Timestamp(intdata * 1000L);
            }
            if (!ret.isNull("start_request_time")) {
                int intdata = ret.getInt("start_request_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, intdata));
                new Timestamp(intdata * 1000L);
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, -1));
            }

            if (!ret.isNull("end_request_time")) {
                int intdata = ret.getInt("end_request_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, intdata));
                new Timestamp(intdata * 1000L);
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, -1));
            }
            
            if (!ret.isNull("token_level")) {
                int driverNo = ret.getInt("token_level");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, driverNo));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, -1));
            }
            if (!ret.isNull("token_time")) {
                int tokenTime = ret.getInt("token_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, tokenTime));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, -1));
            }
            // Error details and the protocol trace are added only for statuses other than SUCCESS.
            if (status != EversafeCertInfo.Status.SUCCESS) {
                if (!ret.isNull("error")) {
                    String data = ret.getString("error");
                    if (data != null && data.length() > 1)
                        put(new StringEntity(EversafeCertInfo.Tag.e_error, data));
                }
                if (!ret.isNull("module_status")) {
                    String data = ret.getString("module_status");
                    if (data != null && data.length() > 1)
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode, data));
                }
                if (!ret.isNull("request_mode")) {
                    String data = ret.getString("request_mode");
                    if (data != null && data.length() > 1)
                        put(new StringEntity(EversafeCertInfo.Tag.e_requested_mode, data));
                }
                if (!ret.isNull("request_api")) {
                    String data = ret.getString("request_api");
                    if (data != null && data.length() > 1)
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode_status, data));
                }
                // Parallel tag tables, one entry per trace step, for up to four steps.
                EversafeCertInfo.Tag [] typeTag = {
	                        EversafeCertInfo.Tag.e_protocol_trace_type_1,EversafeCertInfo.Tag.e_protocol_trace_type_2,
	                        EversafeCertInfo.Tag.e_protocol_trace_type_3,EversafeCertInfo.Tag.e_protocol_trace_type_4};
                EversafeCertInfo.Tag [] resultTag = {
	                        EversafeCertInfo.Tag.e_protocol_trace_result_1,EversafeCertInfo.Tag.e_protocol_trace_result_2,
	                        EversafeCertInfo.Tag.e_protocol_trace_result_3,EversafeCertInfo.Tag.e_protocol_trace_result_4};
                EversafeCertInfo.Tag [] timeTag = {
	                        EversafeCertInfo.Tag.e_protocol_trace_time_1,EversafeCertInfo.Tag.e_protocol_trace_time_2,
	                        EversafeCertInfo.Tag.e_protocol_trace_time_3,EversafeCertInfo.Tag.e_protocol_trace_time_4};
                if (!ret.isNull("ptrace")) {
                    JSONArray ptrace = ret.getJSONArray("ptrace");
                    int ptraceSize = ptrace.length();
                    JSONObject obj;
                    // Each step yields three records. A fifth step indexes past the tables and
                    // throws, which ends processing quietly with the earlier steps kept.
                    for (int i = 0; i < ptraceSize; i++) {
                        obj = ptrace.getJSONObject(i);
                        put(new StringEntity(typeTag[i], obj.getString("api")));
                        put(new StringEntity(resultTag[i], String.valueOf(obj.getInt("res"))));
                        put(new IntEntity(timeTag[i], obj.getInt("tick")));
                    }
                }
            }
        }catch(Exception ex){}
        // A JSON error stops further copying silently; entities added before it stay in the map.
        return this;
    }
    
    /**
     * bypass용 E2e 암호화 Key 생성
     */
    public void putE2eBypassKeyEntity() {
	
	// Generates a T16-schema key; everything after this matches putE2eKeyEntity.
	liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T16, EversafeCrypto.DigestAlg.CheckSUM);
	
	// 암호화 키를 set 합니다.
	put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));
	
	// The context carries the raw key in Base64, while the token record carries the Base64 text
	// with a checksum appended, encrypted.
	String dataBlock = new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP));
	liteCryptoContext = String.format(FMT_CONTEXT, dataBlock);
	
    }
    
    /**
     * E2e 암호화 Key 생성
     */
    public void putE2eKeyEntity() {

        // Generates a T2-schema key; each call replaces the previous key, record and context.
        liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T2, EversafeCrypto.DigestAlg.CheckSUM);

        // 암호화 키를 set 합니다.
        put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));

        String dataBlock = new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP));
        liteCryptoContext = String.format(FMT_CONTEXT, dataBlock);

    }

    public String getLiteCryptoContext() {
        return liteCryptoContext;
    }

    public void remove(EversafeCertInfo.Tag tag) {
        // Removing a tag that is not present does nothing.
        entities.remove(tag);
    }

    /**
     * 인증토큰 생성 시 호출될 콜백 리스너를 지정합니다.
     */
    public void setOnCompleteCallbackListener(OnCompleteCallbackListener listener) {
        completeCallbackListener = listener;
    }

    /**
     * 서버에서 규정한 토큰 데이터 입니다.
     * @return Data String
     */
    public String toBase64String() {
        String result = null;
        byte[] bd = toByteArray();
        try {
            // A failed encode is swallowed, and result stays null.
            result = Base64.encodeBase64String(bd);
        } catch ( Exception B64Exception) {

        }
        return result;
    }

    /**
     * byte 토큰 데이터를 반환 합니다.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bos;
        bos = new ByteArrayOutputStream();

        try {
            if (completeCallbackListener != null) {
                // Runs first, so entities the listener adds are serialized.
                completeCallbackListener.onCompleted();
            }
            // version
            bos.write((byte) VERSION);

            // entities
            for (Map.Entry<EversafeCertInfo.Tag, Entity> enity : entities.entrySet()) {
                // Records follow map insertion order after the version byte 2; a lone status
                // entity gives 02, its tag byte, 01, then the status code.
                byte[] entryBd = entityToByte(enity.getValue());
                bos.write(entryBd);
            }
            bos.close();
            return bos.toByteArray();
        } catch (Exception ex) {
        }
        // Any write failure, including a null record from entityToByte, makes the whole token
        // null.
        return null;
    }
}
