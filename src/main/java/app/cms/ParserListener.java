package app.cms;

/**
 * CMS解析器回调接口
 */
public interface ParserListener {
}
