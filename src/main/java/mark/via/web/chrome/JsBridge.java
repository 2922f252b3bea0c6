/*
 * Marker type for the object added to tab views as a JavaScript interface.
 */
package mark.via.web.chrome;

public interface JsBridge {

}
