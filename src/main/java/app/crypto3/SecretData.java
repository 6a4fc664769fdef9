package app.crypto3;

import com.selvetra.ks.KSException;

/**
 *
 * 보안상 중요한 데이터(key, password, creditcard number 등...)를 암호화된 채로
 * 보관하는 interface. 실제 데이터를 사용해야하는 시점에만 복호화되도록 한다.
 */

public interface SecretData {

    /**
     * 암호화된 데이터를 복호화한다.
     * 데이터를 복호화한 후에도 저장된 값은 그대로 있다. 즉 decrypt()를 여러번
     * 호출하면 여러번 데이터를 복호화하게 된다. 따라서 decrypt()를 한번 호출한 후에,
     * clear()를 먼저 호출하지 않고 다시 decypt()를 호출하는 것은 별 의미가 없으므로
     * 그러한 경우에는 decrypt()를 호출하기 무료하다.
     *    원본 데이터를 사용한 후에는 clear()를 호출해서 그 변수를 clear시켜주기 바란다.
     */
    public byte[] decrypt() throws KSException;

    /**
     * 보관된 데이터를 모두 지워서 내부 버퍼의 데이터를 안전하게 삭제한다.
     */
    public void clear();
}
