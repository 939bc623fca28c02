/*
 * The economy a platform binds through RTPAPI.hooks().economy().bind(...) and the runtime hands out
 * through RTPRuntime.economy(). Its members come with the code that charges for a teleport.
 */
package io.github.garmerio.rtp.api.economy;

import io.github.garmerio.rtp.api.annotations.PublicApi;

/** Economy hook bound by a platform (for example a Vault bridge). */
@PublicApi
public interface RTPEconomy {
}
