/*
 * The USB helper script for computer access. The user runs it over adb ("adb shell sh <path>"):
 * it starts McpService with the USB-on action, waits for the connection descriptor the listener
 * publishes, and prints the adb port forward plus the MCP client config that reaches the phone's
 * loopback listener with the descriptor as the loopback token. It also leaves a one-line starter
 * script next to itself, and "off" as the argument turns USB access off again.
 */
package com.pelberio.mika.core.mcp

/** USB 连接助手脚本。 */
object McpUsb {
    fun script(
        scriptPath: String,
        connectNowPath: String,
        descriptorPath: String,
        service: String,
        startAction: String,
        stopAction: String,
        port: Int,
    ): String = TEMPLATE
        .replace("@SCRIPT@", scriptPath)
        .replace("@CONNECT_NOW@", connectNowPath)
        .replace("@DESCRIPTOR@", descriptorPath)
        .replace("@SERVICE@", service)
        .replace("@START@", startAction)
        .replace("@STOP@", stopAction)
        .replace("@PORT@", port.toString())

    private val TEMPLATE = """
        #!/system/bin/sh
        # Mika: connects this phone to a computer over USB.
        #   adb shell sh '@SCRIPT@'       turn USB access on and print the client setup
        #   adb shell sh '@SCRIPT@' off   turn USB access off
        if [ "${'$'}1" = "off" ]; then
          am start-foreground-service -n '@SERVICE@' -a '@STOP@' >/dev/null
          echo "Mika USB access is off."
          exit 0
        fi
        printf '#!/system/bin/sh\nam start-foreground-service -n %s -a %s >/dev/null\n' '@SERVICE@' '@START@' > '@CONNECT_NOW@'
        if ! am start-foreground-service -n '@SERVICE@' -a '@START@' >/dev/null; then
          echo "Could not start Mika; open the app once and try again." >&2
          exit 1
        fi
        i=0
        while [ ! -s '@DESCRIPTOR@' ] && [ ${'$'}i -lt 20 ]; do sleep 0.5; i=${'$'}((i + 1)); done
        if [ ! -s '@DESCRIPTOR@' ]; then
          echo "Mika is not listening; check computer access in the app." >&2
          exit 1
        fi
        INFO=${'$'}(cat '@DESCRIPTOR@')
        PORT=${'$'}(echo "${'$'}INFO" | sed -n 's/.*"port":\([0-9]*\).*/\1/p')
        PORT=${'$'}{PORT:-@PORT@}
        TOKEN=${'$'}(echo "${'$'}INFO" | sed 's/\\/\\\\/g; s/"/\\"/g')
        echo "On the computer, run:"
        echo "  adb forward tcp:${'$'}PORT tcp:${'$'}PORT"
        echo "Then add this server to your MCP client:"
        echo "{ \"mcpServers\": { \"mika\": { \"type\": \"http\", \"url\": \"http://127.0.0.1:${'$'}PORT/mcp\", \"headers\": { \"Authorization\": \"Bearer ${'$'}TOKEN\" } } } }"
    """.trimIndent() + "\n"
}
