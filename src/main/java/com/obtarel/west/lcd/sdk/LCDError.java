package com.obtarel.west.lcd.sdk;

/**
 * エラー情報
 */
public class LCDError {

    /**
     * エラーの種類
     */
    public enum ErrorType {
        /**
         * Lets handlers tell network failures, SDK-defined errors and a user's own cancellation
         * apart.
         */
        NETWORK_ERROR,                                              // ネットワークエラー
        LCD_ERROR,                                                  // LCD規定のエラー
        USER_CANCEL                                                 // ユーザーキャンセル
    };

    /**
     * エラーの種類。 {@link ErrorType} を参照。
     */
    protected ErrorType errorType;

    /**
     * エラーコード
     */
    protected int errorCode;

    /**
     * エラーメッセージ
     */
    protected String errorMessage;

    /**
     * エラーの種類。 {@link ErrorType} を参照。
     * @return エラーの種類
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * エラーコード
     *
     * @return エラーコード
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * エラーメッセージ
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Override: toString()
     */
    @Override
    public String toString() {
        // errorType.name() is called directly, so errorType must be set before toString is used; a
        // null errorMessage prints as "null".
        return "LCDError [errorType=" + errorType.name() +
                ", errorCode=" + errorCode +
                ", errorMessage=" + errorMessage + "]";
    }

}
