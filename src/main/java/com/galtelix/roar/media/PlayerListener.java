/*
 * Lets media helpers receive engine events; it adds nothing to the engine's listener type.
 */
package com.galtelix.roar.media;

import com.galtelix.roar.media.player.PlayerEngine;

public interface PlayerListener extends PlayerEngine.PlayerEventListener {

}
