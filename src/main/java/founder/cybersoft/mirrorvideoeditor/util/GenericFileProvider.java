/*
 * Empty FileProvider subclass; all of its behaviour is inherited unchanged.
 */
package founder.cybersoft.mirrorvideoeditor.util;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
