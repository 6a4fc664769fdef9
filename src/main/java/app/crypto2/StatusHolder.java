package app.crypto2;

/**
 * 라이브러리 호출시, 세부 모듈들의 Error Stack을 상위클래스로 전달하게 하기 위한 클래스
 */
public class StatusHolder {
    protected String errorMessage;
    protected int errorCode;

    protected void reset() {
        errorMessage = "";
        errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
