/*
 * Turns the certificate fields parsed by CertBase into text and byte accessors. The byte[]
 * constructor hands the data to CertBase and keeps its own copy for getCert. Names become
 * comma-separated attribute lists, and UTCTime values become Calendars that are rendered through
 * the KSUtil translator. Policy OID bytes are decoded to dotted strings by two separate routines.
 * isKoreaCertificate compares the issuer organization against four fixed strings.
 */
package com.selvetra.ks;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class KSX509Util extends CertBase {  
	/**
	 * Placed between the attributes in formatName.
	 */
	private String separator = ",";
	private byte[] cert = null;  
	
	public KSX509Util() {
	
	}

	/**
	 * Copies the input, so later writes to the caller's array don't change what getCert returns.
	 */
	public KSX509Util(byte[] data) {
		super(data); 
		cert = new byte[data.length];
		System.arraycopy(data, 0, cert, 0, data.length);
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence +1; HOUR_OF_DAY gives the 24-hour hour. All fields are
	 * read in the calendar's own time zone.
	 */
	private String formatDate(Calendar calendar){
    	int year = calendar.get(Calendar.YEAR);
    	int month = calendar.get(Calendar.MONTH) + 1;
    	int day = calendar.get(Calendar.DATE);
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int minute = calendar.get(Calendar.MINUTE);
    	int second = calendar.get(Calendar.SECOND);
    	
    	return KSUtil.getTranslator().TranslateDate(year, month, day, hour, minute, second);

	}
	
    /**
     * Builds a calendar in the default time zone at the same instant, so formatDate shows local
     * time, e.g. 12:00 UTC becomes 21:00 in a UTC+9 default zone.
     */
    private Calendar copyCalendar(Calendar org) {
		Calendar calendar = Calendar.getInstance();		
        calendar.setTimeInMillis(org.getTimeInMillis());
		
        return calendar;
	}	
    
    /**
     * Reads YYMMDDHHMMSS from the first 12 characters and ignores the rest, e.g. "250301120000Z"
     * gives 2025-03-01 12:00:00 UTC. The year is always 2000 plus YY.
     */
    private Calendar parseUtcTime(byte[] data) {
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	
    	
	    String str = new String(data);
    	int year = 2000 + Integer.parseInt(str.substring(0, 2));
    	int month = Integer.parseInt(str.substring(2, 4)) - 1;
    	int day = Integer.parseInt(str.substring(4, 6));
    	int hour = Integer.parseInt(str.substring(6, 8));
    	int minute = Integer.parseInt(str.substring(8, 10));
    	int second = Integer.parseInt(str.substring(10, 12));
	    
    	calendar.set(year, month, day, hour, minute, second);
    	
	    return calendar;
	}    
    
    /**
     * Produces cn, then the org units in reverse of their stored order, then o and c; l and s are
     * appended only when present, e.g. "cn=A,ou=Y,ou=X,o=B,c=C".
     */
    public String formatName(CertName name) {
    	StringBuffer sb = new StringBuffer();

    	sb.append("cn=" + new String(name.commonName) + separator);
    	for (int i = name.orgUnitCount - 1; i >= 0; i--) {
    		sb.append("ou=" + new String(name.orgUnits[i]) + separator);    		
    	}
    	sb.append("o=" + new String(name.organization) + separator);
    	sb.append("c=" + new String(name.country));
    	
    	if(name.locality != null) {
    		sb.append(separator + "l=" + new String(name.locality));
    	}
    	
    	if(name.state != null) {
    		sb.append(separator + "s=" + new String(name.state));
    	}
    	
    	return sb.toString();	
    }
    
    public Calendar getValidFrom() {
    	return parseUtcTime(notBefore);
    }
    
    public String getIssuerName() {    	
    	return formatName(issuer);
    }

    public String getOrganization(CertName name) {
    	return new String(name.organization);
    }    
    
    /**
     * Decodes base-128 subidentifiers, where a set high bit means more bytes follow. The first
     * value is split into two arcs: below 40 gives 0, below 80 gives 1 (minus 40), and otherwise 2
     * (minus 80). E.g. 2A 86 48 gives "1.2.840". Once value reaches 2^55, accumulation moves to
     * BigInteger so the long can't overflow.
     */
    public String decodeOid(byte[] oid) {
        StringBuffer objId = new StringBuffer();

        long    value = 0;
        BigInteger bigValue = null;
        boolean first = true;

        for (int i = 0; i != oid.length; i++) {
            int b = oid[i] & 0xff;
	
            if (value < 0x80000000000000L) {
                value = value * 128 + (b & 0x7f);
                if ((b & 0x80) == 0) {
                    if (first) {
                        switch ((int) value / 40) {
                            case 0:
                                objId.append('0');
                                break;
                            case 1:
                                objId.append('1');
                                value -= 40;
                                break;
                            default:
                                objId.append('2');
                                value -= 80;
                        }
                        first = false;
                    }
                    objId.append('.');
                    objId.append(value);
                    value = 0;
                }
            } else {
                if (bigValue == null) {
                    bigValue = BigInteger.valueOf(value);
                }
                bigValue = bigValue.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
                if ((b & 0x80) == 0) {
                    objId.append('.');
                    objId.append(bigValue);
                    bigValue = null;
                    value = 0;
                }
            }
        }
        return objId.toString();
    }
    
    /**
     * Returns the issuer's organization text, which isKoreaCertificate compares against its fixed
     * names.
     */
    public String getAlgorithmOid() {
    	return getOrganization(issuer);
    }
     
    
    public String getValidFromText() { 
    	Calendar calendar = parseUtcTime(notBefore);
    	return formatDate(copyCalendar(calendar));
    }
    
    public String getValidToText() {
    	Calendar calendar = parseUtcTime(notAfter);
    	return formatDate(copyCalendar(calendar));
    }    
    
    /**
     * Returns "" when the certificate has no policy extension, otherwise the decodeOid form of its
     * bytes.
     */
    public String getPolicyOid() {
    	CertExtension exten = extensions.policy;
    	
    	if (exten == null) {
    		return "";
    	}
    	
        return decodeOid(exten.oid);    	
    }

    public byte[] getPolicyBytes() {
    	CertExtension exten = extensions.policy;
    	if (exten == null) {
    		return null;
    	}
        return exten.oid;  
    }    
    
    public byte[] getCert() {
        return cert ; 
    }       
    
    public String getSubjectNameOnly() {
    	byte[] subjectName = subject.commonName;    	
    	if (subjectName == null) {
    		return "";
    	} 	
    	return new String(subjectName);    
    }    
    
    public byte[] getSubjectPublicKey_ByteArray() {
    	return publicKey;
    }

    /**
     * Returns the last len bytes of the raw extension block: 20 for sha1RSA and 32 for sha256RSA.
     * When neither name matches, len stays 0 and the array is empty.
     */
    public byte[] getVidMsg() {
    	byte[] ext = getExtensionBytes();
    	int len = 0;
        if(ext == null) {
        	return ("").getBytes();
        }

   		// hash length 추출
		if (getSignatureAlgorithmName() == "sha1RSA")
		{
			len = 20;
		} else if (getSignatureAlgorithmName() == "sha256RSA")
		{
			len = 32;
		} 

		byte[] hash = new byte[len];
		
		// 값 추출
		System.arraycopy(ext, ext.length - len, hash, 0, len);   		
	
    	return hash;    
    } 
 
    public PublicKeyInfo getPublicKey() {
    	return new PublicKeyInfo(publicKey);
    }    
    
    public String getPolicyDescription() {
    	CertExtension exten = extensions.policy;
    	byte[] policy = null;
    	if (exten != null) {
        	policy = extensions.policy.oid;
    	}
    	
        return KSUtil.getTranslator().TranslatePolicy(policy);
    }    

    public String getPolicyOidString() {
    	CertExtension exten = extensions.policy;
    	
    	if (exten == null) {
    		return "";
    	}

    	byte[] policy = exten.oid;
    	
    	if (policy == null)
    	{
    		return "";
    	}
    	
    	int headLen = 0;
    	byte digit[] = new byte[64];
    	
    	int tmp;
    	
    	String tmpOId = "1.2";
    	
    	int i = 0;
    	
    	// 각 하위 식별자는 최대 4바이트(7비트 단위)까지 읽는다
    	while(i != policy.length)
    	{
    		tmpOId += ".";
    		
    		headLen = 1;
    		
    		digit[0] = (byte)(policy[i++] & 0x7F);
    		
    		if ((policy[i - 1] & 0x80) != 0)
    		{
				headLen = 2;
	    		digit[1] = (byte)(policy[i++] & 0x7F);
				if ((policy[i - 1] & 0x80) != 0)
				{
					headLen = 3;
		    		digit[2] = (byte)(policy[i++] & 0x7F);
					if ((policy[i - 1] & 0x80) != 0)
					{
						headLen = 4;
			    		digit[3] = (byte)(policy[i++] & 0x7F);
					}
				}
    		}

    		tmp = 0;
    		
			for (int j = 0; j < headLen; j++)
			{
				// Combines the bytes most significant first: for 83 74, digit 3 is shifted by 7
				// and 116 is added, giving 500.
				tmp += digit[headLen - j - 1] << (j * 7);
			}
    		
    		tmpOId += Integer.toString(tmp);
    	}
  
        return tmpOId;    	
    }  

    /**
     * Hex text of the full encoded certificate, via KSHex.
     */
    public String getHexValue() {
    	return KSHex.encodeLowerSpace(encodedValue);  
    }       
    
    public String getSerialNumber() {
    	String str = "" + serialNumber;    	
    	return new String(str);
    }        
    
    public String getSignatureAlgorithmName() {
    	return signatureAlgorithm;  
    }    

    public byte[] getExtensionBytes() {
    	return extensions.rawBytes;  
    }
    
    public String getSubjectName() {
    	return formatName(subject);  
    }   
    
    public byte[] getPublicKeyBytes() {
    	return publicKey;  
    }     

    public byte[] getExtensionValue() {
    	CertExtension exten = extensions.policy;  
    	if (exten == null) {
    		return null;
    	}
    	
    	return extensions.policy.value;
    }
 	
    public String getVersionString() {
    	String str = "V" + version;  
    	return new String(str);
    }      
    
    /**
     * True only for an exact, case-sensitive match of the issuer organization with one of the four
     * names.
     */
    public boolean isKoreaCertificate() {
    	String issuer = getAlgorithmOid();

    	if("Private of Korea".equals(issuer) || "Government of Korea".equals(issuer) || "Republic of Korea".equals(issuer) || "Public of Korea".equals(issuer)) {
    		return true;
    	} else {
    		return false;
    	}
    }    
    
}
