package com.belnorio.nour;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// يقوم مقام خوادم الويب: خادم HTTP محلي على 127.0.0.1 يقدّم ما يصنعه الاختبار من بايتات.
class Web {
  final Map<String, Object[]> pages = new ConcurrentHashMap<>();
  final HttpServer s;
  // عدد الطلبات التي أُجيبت كاملة.
  volatile int served;

  Web() throws IOException {
    s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", x -> {
      Object[] r = pages.getOrDefault(x.getRequestURI().getPath(), new Object[] { 404, new byte[0], -1L });
      x.sendResponseHeaders((int) r[0], (long) r[2]);
      try { x.getResponseBody().write((byte[]) r[1]); } finally { x.close(); served++; }
    });
    s.start();
  }

  String url(String path) { return "http://127.0.0.1:" + s.getAddress().getPort() + path; }

  // length: ما يعلنه Content-Length، وقد يزيد على ما يُرسَل فعلًا.
  String put(String path, byte[] body, long length) { pages.put(path, new Object[] { 200, body, length }); return url(path); }
  String put(String path, byte[] body) { return put(path, body, body.length); }
}
