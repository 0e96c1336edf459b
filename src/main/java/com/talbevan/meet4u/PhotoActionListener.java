/*
 * Implemented by a host activity to receive EditPhotoDialog's set-main and remove actions.
 */
package com.talbevan.meet4u;

import com.talbevan.meet4u.server.Image;

public interface PhotoActionListener {

	void onSetMainPhoto(Image photo);

	void onRemovePhoto(Image photo);
}
