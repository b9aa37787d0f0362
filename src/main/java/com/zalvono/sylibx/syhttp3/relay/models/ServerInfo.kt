/*
 * Is the Gson target of the directory's data object. Each field maps to the JSON member named in
 * its annotation, and absent members keep these defaults. RelayManager pings the addresses and
 * copies the other fields into the record.
 */
package com.zalvono.sylibx.syhttp3.relay.models

import com.google.gson.annotations.SerializedName

/**
 * What the relay directory knows of one server for one service (the "data" of its resolve
 * answer): the server's own id (answered by its ping path), where it is served, and the
 * certificate fingerprints to expect over https.
 */
class ServerInfo {
    @SerializedName("serverId2")
    var serverId2: String? = null

    @SerializedName("region")
    var relayRegion: String? = null

    @SerializedName("controlHost")
    var controlHost: String? = null

    @SerializedName("fingerprints")
    var fingerPrints: List<String>? = null

    @SerializedName("addresses")
    var addresses: List<Address>? = null

    /**
     * One place the service may answer, with the connectivity kind (see Connectivity) it stands
     * for.
     */
    class Address {
        @SerializedName("host")
        var host: String? = null

        @SerializedName("port")
        var port: Int = 0

        @SerializedName("connectivity")
        var connectivity: Int = 0
    }
}
