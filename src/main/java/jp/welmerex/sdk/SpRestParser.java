/*
 * Base XML parser for REST responses: it records the text of any element named status and reports
 * every other tag as unhandled. Subclasses override the tag callbacks and getResult to build the
 * payload, and SpRestAbstractClient reads getStatus after parse.
 */
package jp.welmerex.sdk;

/**
 * VALVOTIA RESTのXMLパーサ抽象クラスです。
 * 
 */
class SpRestParser extends SpXmlParser {

  protected static final String RESPONSE = "response";
  protected static final String STATUS = "status";

  protected String mStatus;

  /**
   * ステータスをクリアします。
   * @return このパーサー
   */
  public SpRestParser reset() {
    mStatus = null;
    return this;
  }

  /**
   * レスポンスタグ内のステータス文字列を返します。
   * @return ステータス文字列
   */
  public String getStatus() {
    return mStatus;
  }

  /**
   * @see jp.welmerex.sdk.SpXmlParser#onStartTag(java.lang.String)
   */
  @Override
  protected boolean onStartTag(String name) throws SpDataError {
    return false;
  }

  /**
   * @see jp.welmerex.sdk.SpXmlParser#onText(java.lang.String, java.lang.String)
   */
  @Override
  protected boolean onText(String name, String value) throws SpDataError {
    // If several status elements appear, the last one wins; true is returned only for that element
    // name.
    if (STATUS.equals(name)) {
      mStatus = value;
      return true;
    }

    return false;
  }

  /**
   * @see jp.welmerex.sdk.SpXmlParser#onEndTag(java.lang.String)
   */
  @Override
  protected boolean onEndTag(String name) throws SpDataError {
    return false;
  }

  /**
   * パースしたJavaオブジェクトを返します。
   * @return オブジェクト
   */
  public Object getResult() {
    // Without an override, a successful request reaches the listener's onCompleted with null.
    return null;
  }

}
