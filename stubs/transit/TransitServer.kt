// Stand-in for the transit server, on the JDK alone. A bus POSTs "id,latitude,longitude" to
// /routes/{route}/buses; a GET there answers each bus's last report, a line each.
package transit

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun start(port: Int): HttpServer {
  val routes = mutableMapOf<String, MutableMap<String, String>>()
  return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/routes/") {
      val buses = routes.getOrPut(it.requestURI.path.split("/")[2]) { mutableMapOf() }
      if (it.requestMethod == "POST") it.requestBody.reader().readText().trim().let { bus -> buses[bus.substringBefore(",")] = bus }
      it.sendResponseHeaders(200, 0)
      it.responseBody.use { body -> body.write(buses.values.joinToString("\n").toByteArray()) }
    }
    start()
  }
}

fun main() {
  start(8089)
}
