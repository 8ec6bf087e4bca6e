// Stand-in for the transit server, on the JDK alone. A bus reports its position for a route with
// POST /routes/{route}/buses, body "id,latitude,longitude"; GET /routes/{route}/buses answers the
// last position each bus of the route reported, one such line a bus.
package transit

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

fun start(port: Int): HttpServer {
  val routes = ConcurrentHashMap<String, MutableMap<String, String>>()
  return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/routes/") { exchange ->
      val buses = routes.getOrPut(exchange.requestURI.path.split("/")[2]) { ConcurrentHashMap() }
      if (exchange.requestMethod == "POST") exchange.requestBody.reader().readText().trim().let { buses[it.substringBefore(",")] = it }
      val body = buses.values.joinToString("\n").toByteArray()
      exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
}

fun main(args: Array<String>) {
  start(args.getOrNull(0)?.toInt() ?: 8089)
}
