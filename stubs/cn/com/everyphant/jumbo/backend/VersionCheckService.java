// Stand-in for the update servers' version check, /app/update/versionCheck on ms.retail-test.example
// (the app and its offline packages) and on ms.update-test.example (the scanner's decoder library,
// pid 20001). A pid's newest release is the data folder's file app/update/versionCheck/<pid>.json of
// that host: {"vid":8020000,"version":"8.2.0","url":"http://...","updateMessage":"...",
// "forceUpdate":false,"updateByNative":true,"packages":[{"packageId":"...","version":12,"type":0,
// "url":"http://..."}]}. The release is offered only when its vid is above the one asked with, a
// package only when its version is above the one the app listed (one it lacks counts as 0).
// - GET ?pid=&vid=&gid=[&udid=&deviceId=] (UpdateUtil, SoVersionChecker): {"ret":true,"status":0,
//   "data":RELEASE or null}; no pid: ret false, status 1.
// - POST {"pid","vid","gid",...,"packageList":[{"packageId","version"}]} (FenlaTix's
//   PackageUpdateManager): {"status":0,"msg":"","data":{"appUpdateInfo":RELEASE or null,
//   "packageUpdateInfo":[...]}}; no pid: status 1.
// A release's checksum is the MD5 (hex) of the file its url names in the data folder; a package's md5
// is that MD5 sealed as the app's porsche library reads it (the porsche stand-in's md5 scheme,
// Base64) and its size the file's length. A url whose file the data folder lacks counts as an empty
// file. A release file that isn't JSON answers 500.
package cn.com.everyphant.jumbo.backend;

import cn.com.everyphant.jumbo.shadows.ShadowEncryptionUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class VersionCheckService implements BackendServer.Service {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!(host.equals("ms.retail-test.example") || host.equals("ms.update-test.example"))
                || !path.equals("/app/update/versionCheck")) return false;
        boolean post = "POST".equals(exchange.getRequestMethod());
        JsonNode request = post ? JSON.readTree(BackendServer.body(exchange))
                : JSON.valueToTree(BackendServer.form(String.valueOf(exchange.getRequestURI().getRawQuery())
                        .getBytes(StandardCharsets.UTF_8)));
        String pid = request.path("pid").asText("");
        ObjectNode answer = JSON.createObjectNode();
        if (pid.isEmpty()) {
            answer.put("ret", false).put("status", 1).put("msg", "no pid").putNull("data");
            BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
            return true;
        }
        File file = BackendServer.dataFile(host, "app/update/versionCheck/" + pid + ".json");
        JsonNode release = JSON.createObjectNode();
        try {
            if (file.isFile()) release = JSON.readTree(file);
        } catch (IOException e) {
            BackendServer.respond(exchange, 500, "text/plain", ("release of " + pid + " is not JSON").getBytes(StandardCharsets.UTF_8));
            return true;
        }
        JsonNode app = null;
        if (release.path("vid").asLong(0) > request.path("vid").asLong(0)) {
            ObjectNode info = ((ObjectNode) release.deepCopy()).without("packages");
            app = info.put("updateUrl", release.path("url").asText()).put("checksum", hex(md5(release.path("url").asText())));
        }
        answer.put("ret", true).put("status", 0).put("msg", "");
        if (!post) {
            answer.set("data", app);
        } else {
            Map<String, Integer> listed = new HashMap<>();
            for (JsonNode p : request.path("packageList")) listed.put(p.path("packageId").asText(), p.path("version").asInt());
            ArrayNode packages = JSON.createArrayNode();
            for (JsonNode p : release.path("packages")) {
                if (p.path("version").asInt() <= listed.getOrDefault(p.path("packageId").asText(), 0)) continue;
                byte[] md5 = md5(p.path("url").asText());
                ObjectNode offer = packages.addObject().setAll((ObjectNode) p);
                offer.put("size", dataFile(p.path("url").asText()).length());
                try {
                    offer.put("md5", Base64.getEncoder().encodeToString(
                            ShadowEncryptionUtil.md5Encrypt(hex(md5).getBytes(StandardCharsets.UTF_8))));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            answer.remove("ret");
            ObjectNode data = answer.putObject("data");
            data.set("appUpdateInfo", app);
            data.set("packageUpdateInfo", packages);
        }
        BackendServer.respond(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        return true;
    }

    private static File dataFile(String url) {
        URI uri = URI.create(url);
        return BackendServer.dataFile(String.valueOf(uri.getHost()), String.valueOf(uri.getPath()));
    }

    private static byte[] md5(String url) throws IOException {
        File file = dataFile(url);
        try {
            return MessageDigest.getInstance("MD5").digest(file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
