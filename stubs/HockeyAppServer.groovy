/*
 * Stand-in for HockeyApp's upload service, which no longer exists: serves the two upload paths that
 * HockeyService calls under an endpoint path, refuses a request without the right X-HockeyAppToken,
 * parses the multipart body and keeps each upload (appId, fields, files) in `uploads`.
 * By hand: groovy stubs/HockeyAppServer.groovy <port> <token>, endpoint http://127.0.0.1:<port>/api/2/apps
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class HockeyAppServer {

    final List<Map> uploads = []

    final HttpServer server

    HockeyAppServer(int port, String token) {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/2/apps/") { HttpExchange exchange ->
            def path = exchange.requestURI.path - "/api/2/apps"
            def matcher = path =~ '^/(?:([^/]+)/app_versions/)?upload$'
            if (exchange.requestMethod != "POST" || !matcher.matches()) {
                answer(exchange, 404, '{"errors":"not found"}')
            } else if (exchange.requestHeaders.getFirst("X-HockeyAppToken") != token) {
                answer(exchange, 401, '{"errors":{"credentials":["invalid token"]}}')
            } else {
                def upload = [appId: matcher.group(1), fields: [:], files: [:]]
                parts(exchange).each { List part ->
                    def (String headers, byte[] body) = part
                    def name = (headers =~ /name="([^"]*)"/)[0][1]
                    if (headers.contains('filename="')) {
                        upload.files[name] = body
                    } else {
                        upload.fields[name] = new String(body, "UTF-8")
                    }
                }
                synchronized (uploads) {
                    uploads << upload
                }
                answer(exchange, 201, '{"apps":[]}')
            }
        }
        server.start()
    }

    /** Splits a multipart/form-data body into [part headers, part body] pairs. */
    static List parts(HttpExchange exchange) {
        def boundary = ("--" + (exchange.requestHeaders.getFirst("Content-Type") =~ /boundary=(.+)$/)[0][1]).getBytes("ISO-8859-1")
        def body = exchange.requestBody.bytes
        def result = []
        int start = indexOf(body, boundary, 0)
        while (start >= 0) {
            int from = start + boundary.length
            int next = indexOf(body, boundary, from)
            if (next < 0) {
                break
            }
            def part = Arrays.copyOfRange(body, from + 2, next - 2) // CRLF after the boundary and before the next
            int split = indexOf(part, "\r\n\r\n".getBytes("ISO-8859-1"), 0)
            result << [new String(part, 0, split, "ISO-8859-1"), Arrays.copyOfRange(part, split + 4, part.length)]
            start = next
        }
        return result
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++
            }
            if (j == pattern.length) {
                return i
            }
        }
        return -1
    }

    static void answer(HttpExchange exchange, int code, String json) {
        def bytes = json.getBytes("UTF-8")
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        new HockeyAppServer(args[0] as int, args[1])
    }
}
