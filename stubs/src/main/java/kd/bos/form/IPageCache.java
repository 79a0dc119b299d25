// Stand-in for the platform: the text cache of a page, handed in by the platform.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
