package com.veldero.stub;

import com.veldero.stub.Library.Device;
import com.veldero.stub.Library.User;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The account URLs of the stand-in server: client/login.html, client/register.html and
 * client/logout.html. The app posts an XML document (root "root", one element per field: user_name,
 * password, nickname, user_id, device_id, device_type, os_type, resolution, version, device_name);
 * the reply is the XML its ResponseParser reads: &lt;status code="NNN"&gt;message&lt;/status&gt; and,
 * for a login, the user's fields. A login from a device the user has not used yet registers the
 * device while the user has fewer than his device limit; past the limit the reply is 401 with the
 * devices seen, which logout.html removes again.
 */
abstract class Account extends Endpoint {

    @Override
    protected Reply serve(Request q) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(q.body));
        } catch (Exception e) {
            return status(100, "未知错误", "");
        }
        return serve(q.library, doc);
    }

    abstract Reply serve(Library lib, Document doc);

    static String text(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static Reply status(int code, String message, String fields) {
        return Reply.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><status code=\""
                + code + "\">" + message + "</status>" + fields + "</root>");
    }

    static String el(String tag, Object value) {
        return "<" + tag + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** client/login.html */
    static final class Login extends Account {
        @Override
        Reply serve(Library lib, Document doc) {
            User u = lib.userByName(text(doc, "user_name"));
            if (u == null || !u.pass.equals(text(doc, "password")))
                return status(201, "用户/密码错误", "");
            String id = text(doc, "device_id");
            if (id.isEmpty())
                return status(101, "设备编号无效", "");
            String who = el("user_id", u.id) + el("max_device_count", u.deviceLimit);
            int code = 302;
            if (find(u, id) == null) {
                if (u.devices.size() >= u.deviceLimit) {
                    StringBuilder list = new StringBuilder(who);
                    for (Device d : u.devices)
                        list.append("<device>").append(el("device_id", d.id)).append(el("device_type", d.type))
                                .append(el("os_type", d.os)).append(el("device_name", d.name)).append("</device>");
                    return status(401, "已注册的有效设备", list.toString());
                }
                Device d = new Device();
                d.id = id;
                d.type = text(doc, "device_type");
                d.os = text(doc, "os_type");
                d.name = text(doc, "device_name");
                u.devices.add(d);
                code = 301;
            }
            return status(code, code == 301 ? "新设备注册成功" : "设备已经注册", who + el("key", u.key)
                    + el("cookieId", md5(u.key + id)) + el("nickname", u.nickname) + el("phoneUrl", "")
                    + el("md5_user_id", u.md5) + el("organize_id", u.org)
                    + el("organize_reader_type", lib.orgs.get(u.org).mode));
        }

        private static Device find(User u, String id) {
            for (Device d : u.devices)
                if (d.id.equals(id))
                    return d;
            return null;
        }
    }

    /** client/logout.html: logs the listed devices out of the user's account. */
    static final class Logout extends Account {
        @Override
        Reply serve(Library lib, Document doc) {
            User u = lib.users.get(Long.parseLong("0" + text(doc, "user_id").replaceAll("\\D", "")));
            if (u == null)
                return status(108, "用户编号无效", "");
            NodeList ids = doc.getElementsByTagName("device_id");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < ids.getLength(); i++)
                out.add(ids.item(i).getTextContent().trim());
            if (!u.devices.removeIf(d -> out.contains(d.id)))
                return status(204, "设备注销失败", "");
            return status(304, "设备注销成功", "");
        }
    }

    /** client/register.html: a new account of the first organisation of the data. */
    static final class Register extends Account {
        private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        private static final SecureRandom RANDOM = new SecureRandom();

        @Override
        Reply serve(Library lib, Document doc) {
            String name = text(doc, "user_name"), pass = text(doc, "password");
            if (name.isEmpty())
                return status(102, "用户名无效", "");
            if (pass.isEmpty())
                return status(103, "密码无效", "");
            if (lib.userByName(name) != null)
                return status(236, "用户名已存在", "");
            User u = new User();
            u.id = 1 + lib.users.keySet().stream().mapToLong(Long::longValue).max().orElse(0);
            u.name = name;
            u.pass = pass;
            u.nickname = text(doc, "nickname");
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++)
                key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
            u.key = key.toString();
            u.md5 = md5(String.valueOf(u.id));
            u.deviceLimit = 3;
            u.org = lib.orgs.keySet().iterator().next();
            u.coins = BigDecimal.ZERO;
            lib.users.put(u.id, u);
            return status(306, "用户注册成功", "");
        }
    }
}
