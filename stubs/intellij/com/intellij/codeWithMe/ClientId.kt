/* Stand-in for the IntelliJ Platform: the client id; there is only the local client here. */
package com.intellij.codeWithMe

class ClientId(val value: String) {
    override fun toString() = value

    companion object {
        val currentOrNull: ClientId? = ClientId("Host")
    }
}
