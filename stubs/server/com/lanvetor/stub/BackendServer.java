/*
 * Stand-in for the app's backend web API (the server behind AsyncHttp.BASE_URL), for tests and the
 * start runner. Written from the app's callers: it routes on c and a, reads the other parameters from
 * the query string or the form body, checks sign/token/wuser as BuildToken builds them, and computes
 * every answer from the seed data (stubs/server/backend-data.json) and the in-memory state that
 * comments, collections and registrations change. Also serves /static/* (placeholder PNG, small files).
 */
package com.lanvetor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class BackendServer
{
	public static final int DEFAULT_PORT = 18080;
	public static final String SIGN_KEY = "lanvetor-sign";
	public static final String TOKEN_KEY = "lanvetor-token";
	/** The eleven finder keys that filter; "ko" only orders. */
	static final String[] SEL_KEYS = {"kp", "kh", "kk", "kq", "kc", "ks", "kd", "ky", "kt", "kf", "kg"};

	/** Settings tests may change at any time. */
	public int pageSize = 10;
	public boolean checkSign = true;
	public long maxClockSkew = 600;
	/** Host suffix that the app's in-article link router matches; replaces {site} in article HTML. */
	public String site = System.getProperty("stub.site", "example.com");

	private final String mDataFile;
	private HttpServer mServer;
	private String mBase;
	private JSONObject mData;
	private byte[] mPng;

	private BackendServer(String dataFile)
	{
		mDataFile = dataFile;
	}

	/** Starts on localhost:port (0 = any free port) with the seed data loaded. */
	public static BackendServer start(int port) throws IOException
	{
		BackendServer s = new BackendServer(dataFile());
		s.reset();
		s.mPng = placeholderPng();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.start();
		s.mBase = "http://localhost:" + s.mServer.getAddress().getPort();
		return s;
	}

	/** -Dstub.data=..., else stubs/server/backend-data.json from the working directory or the project root. */
	static String dataFile()
	{
		String f = System.getProperty("stub.data", "stubs/server/backend-data.json");
		if (Files.exists(Paths.get(f)))
		{
			return f;
		}
		try
		{
			// target/test-classes -> project root
			return Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParent().getParent().resolve(f).toString();
		}
		catch (Exception e)
		{
			return f;
		}
	}

	public static BackendServer start() throws IOException
	{
		return start(DEFAULT_PORT);
	}

	public void stop()
	{
		if (mServer != null)
		{
			mServer.stop(0);
			mServer = null;
		}
	}

	public int port()
	{
		return mServer.getAddress().getPort();
	}

	/** e.g. http://localhost:18080/api, the value for AsyncHttp.BASE_URL. */
	public String apiUrl()
	{
		return "http://localhost:" + port() + "/api";
	}

	/** Throws away all changes: back to the seed data. */
	public synchronized void reset()
	{
		try
		{
			mData = new JSONObject(new String(Files.readAllBytes(Paths.get(mDataFile)), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException("cannot read " + mDataFile, e);
		}
	}

	/** Switches the version entry that version.latest answers (code above the app's 1 = upgrade offered). */
	public synchronized void setVersion(int versionCode, String versionName)
	{
		try
		{
			mData.getJSONObject("version").put("version_code", versionCode).put("version_name", versionName);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs the stand-in alone: java ... com.lanvetor.stub.BackendServer [port]. */
	public static void main(String[] args) throws IOException
	{
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("backend stand-in on " + s.apiUrl());
	}

	// ---------------------------------------------------------------- transport

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.startsWith("/static/"))
		{
			if (path.endsWith(".png") || path.endsWith(".jpg"))
			{
				body = mPng;
				type = "image/png";
			}
			else if (path.endsWith(".html"))
			{
				body = ("<html><body><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
			else
			{
				body = ("placeholder download " + path + "\n").getBytes(StandardCharsets.UTF_8);
				type = "application/octet-stream";
			}
		}
		else
		{
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			{
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			}
			body = answer(p).toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void parseForm(String s, Map<String, String> p)
	{
		if (s == null || s.isEmpty())
		{
			return;
		}
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			p.putIfAbsent(k, v);
		}
	}

	/** An answer with error_code != 0. */
	static class ApiError extends RuntimeException
	{
		final int code;

		ApiError(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	private JSONObject answer(Map<String, String> p)
	{
		try
		{
			String method = str(p, "c") + "." + str(p, "a");
			checkSign(p, method);
			return route(method, p);
		}
		catch (ApiError e)
		{
			return error(e.code, e.getMessage());
		}
		catch (JSONException | RuntimeException e)
		{
			return error(1003, "参数错误：" + e.getMessage());
		}
	}

	private static JSONObject error(int code, String msg)
	{
		try
		{
			return new JSONObject().put("error_code", code).put("error_msg", msg).put("data", new JSONObject());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object data) throws JSONException
	{
		return new JSONObject().put("error_code", 0).put("error_msg", "").put("data", data);
	}

	// ---------------------------------------------------------------- BuildToken's scheme

	public static String md5hex(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void checkSign(Map<String, String> p, String method)
	{
		if (!checkSign)
		{
			return;
		}
		long t;
		try
		{
			t = Long.parseLong(str(p, "t"));
		}
		catch (NumberFormatException e)
		{
			throw new ApiError(1001, "签名错误：缺少时间戳");
		}
		if (!md5hex(method + "|" + t + "|" + SIGN_KEY).equals(str(p, "sign")))
		{
			throw new ApiError(1001, "签名错误");
		}
		if (Math.abs(System.currentTimeMillis() / 1000 - t) > maxClockSkew)
		{
			throw new ApiError(1002, "请求已过期，请校准手机时间");
		}
		if (p.containsKey("token") && !md5hex(TOKEN_KEY + "|" + method + "|" + t).equals(p.get("token")))
		{
			throw new ApiError(1001, "令牌错误");
		}
	}

	/** The per-user secret that uhash carries and wuser is built from. */
	static String secret(JSONObject user) throws JSONException
	{
		return md5hex(user.getInt("uid") + "|" + md5hex(user.getString("password")));
	}

	/** The logged-in user named by uid and wuser, or "请先登录". */
	private JSONObject auth(Map<String, String> p) throws JSONException
	{
		JSONObject user = find("users", "uid", num(p, "uid"));
		if (user == null || (checkSign && !md5hex(user.getInt("uid") + "|" + secret(user)).equals(str(p, "wuser"))))
		{
			throw new ApiError(2001, "请先登录");
		}
		return user;
	}

	private JSONObject loggedIn(JSONObject root, JSONObject user) throws JSONException
	{
		String uhash = Base64.getEncoder().encodeToString((user.getInt("uid") + "|" + secret(user)).getBytes(StandardCharsets.UTF_8));
		return root.put("uhash", uhash).put("uinfo", new JSONObject()
				.put("username", user.getString("username"))
				.put("avatar", expand(user.optString("avatar")))
				.put("credit_name", user.getString("credit_name"))
				.put("credit_value", user.getString("credit_value")));
	}

	// ---------------------------------------------------------------- data helpers

	private static String str(Map<String, String> p, String k)
	{
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	private static int num(Map<String, String> p, String k)
	{
		String v = str(p, k);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private List<JSONObject> rows(String table) throws JSONException
	{
		JSONArray a = mData.getJSONArray(table);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
		{
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private List<JSONObject> rows(String table, Predicate<JSONObject> f) throws JSONException
	{
		List<JSONObject> l = rows(table);
		l.removeIf(f.negate());
		return l;
	}

	private JSONObject find(String table, String key, Object value) throws JSONException
	{
		for (JSONObject o : rows(table))
		{
			if (String.valueOf(value).equals(o.optString(key)))
			{
				return o;
			}
		}
		return null;
	}

	private JSONObject need(String table, String key, int id, String what) throws JSONException
	{
		JSONObject o = find(table, key, id);
		if (o == null)
		{
			throw new ApiError(3001, what + "不存在");
		}
		return o;
	}

	private static boolean contains(JSONArray a, int id)
	{
		for (int i = 0; a != null && i < a.length(); i++)
		{
			if (a.optInt(i) == id)
			{
				return true;
			}
		}
		return false;
	}

	private String expand(String s)
	{
		return s.replace("{base}", mBase).replace("{site}", site);
	}

	private String url(String path)
	{
		return mBase + "/static/" + path;
	}

	private static String rmb(long n)
	{
		return String.format("¥%,d", n);
	}

	private String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** One page of a list; root hasnext = rows remain after this page. */
	private JSONObject page(List<JSONObject> all, Map<String, String> p, RowMapper m) throws JSONException
	{
		int page = Math.max(1, num(p, "page"));
		JSONArray data = new JSONArray();
		int from = (page - 1) * pageSize;
		for (int i = from; i < Math.min(all.size(), from + pageSize); i++)
		{
			data.put(m.map(all.get(i)));
		}
		return ok(data).put("hasnext", page * pageSize < all.size());
	}

	interface RowMapper
	{
		JSONObject map(JSONObject row) throws JSONException;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> l, String key)
	{
		l.sort(Comparator.comparingInt((JSONObject o) -> o.optInt(key)).reversed());
		return l;
	}

	// ---------------------------------------------------------------- routes

	private JSONObject route(String m, Map<String, String> p) throws JSONException
	{
		switch (m)
		{
			case "version.latest": return versionLatest(p);
			case "cms.type": return ok(cmsTypes());
			case "cms.list": return cmsList(p);
			case "cms.read": return cmsRead(p);
			case "cms.relevance": return cmsRelevance(p);
			case "adv.img": return advImg(p);
			case "cms.comment": return cmsComment(p);
			case "comment.docms": return commentDo(p);
			case "comment.cms": return commentList(p, false);
			case "comment.cmsreceive": return commentList(p, true);
			case "collect.exist": return collect(p, false);
			case "collect.dorun": return collect(p, true);
			case "collect.list": return collectList(p);
			case "user.dologin": return userLogin(p);
			case "user.weibo": return userThird(p, "weibo");
			case "user.qq": return userThird(p, "qq");
			case "user.weiboreg": return userReg(p, "weibo");
			case "user.qqreg": return userReg(p, "qq");
			case "brand.list": return brandList();
			case "brand.sub": return brandSub(p);
			case "brand.bs": return brandBs();
			case "watch.condition": return watchCondition(p);
			case "watch.list": return watchList(p);
			case "watch.show": return ok(watchDetail(need("watches", "pid", num(p, "pid"), "手表"), false));
			case "watch.price": return watchPrice(p);
			case "kernel.item": return kernelItem(p);
			case "img.show": return imgShow(p);
			case "btoc.product": return btocProduct(p);
			case "saler.list": return salerList(p);
			case "saler.area": return salerArea(p);
			case "saler.type": return ok(new JSONArray(rows("saler_types")));
			case "sel.condition": return selCondition();
			case "sel.count": return ok(new JSONObject()).put("total", selWatches(p).size());
			case "sel.list": return page(selWatches(p), p, this::watchRow);
			case "search.watch": return searchWatch(p);
			case "compare.show": return compareShow(p);
			default: throw new ApiError(1003, "未知的接口：" + m);
		}
	}

	private JSONObject versionLatest(Map<String, String> p) throws JSONException
	{
		JSONObject v = mData.getJSONObject("version");
		if (p.containsKey("os") && num(p, "os") != v.getInt("os"))
		{
			throw new ApiError(3001, "暂无该系统的版本");
		}
		return ok(new JSONObject().put("version_code", v.getInt("version_code"))
				.put("version_name", v.getString("version_name"))
				.put("version_title", v.getString("version_title"))
				.put("version_downurl", expand(v.getString("version_downurl")))
				.put("version_info", v.getString("version_info")));
	}

	// ---------------------------------------------------------------- articles and comments

	private JSONArray cmsTypes() throws JSONException
	{
		JSONArray a = new JSONArray();
		for (JSONObject t : rows("cms_types"))
		{
			a.put(new JSONObject().put("ctid", t.getInt("ctid")).put("ctname", t.getString("ctname")).put("ctalias", t.getString("ctalias")));
		}
		return a;
	}

	private JSONObject cmsRow(JSONObject a) throws JSONException
	{
		int cid = a.getInt("cid");
		return new JSONObject().put("cid", cid)
				.put("postimg", url("cms/" + cid + ".png"))
				.put("postimg_big", url("cms/" + cid + "-big.png"))
				.put("subject", a.getString("subject"))
				.put("shortsubject", a.getString("shortsubject"))
				.put("postdate", a.getString("postdate"))
				.put("clicks", String.valueOf(a.getInt("clicks")));
	}

	private JSONObject cmsList(Map<String, String> p) throws JSONException
	{
		int ctid = num(p, "id"), brandid = num(p, "brandid"), pid = num(p, "pid");
		boolean shieldhq = num(p, "shieldhq") == 1;
		List<JSONObject> l = rows("articles", a -> (ctid == 0 || a.optInt("ctid") == ctid)
				&& (brandid == 0 || contains(a.optJSONArray("brands"), brandid))
				&& (pid == 0 || contains(a.optJSONArray("watches"), pid))
				&& !(shieldhq && isHq(a.optInt("ctid"))));
		return page(newestFirst(l, "cid"), p, this::cmsRow);
	}

	private boolean isHq(int ctid)
	{
		try
		{
			JSONObject t = find("cms_types", "ctid", ctid);
			return t != null && t.optBoolean("hq");
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	private JSONObject cmsRead(Map<String, String> p) throws JSONException
	{
		JSONObject a = need("articles", "cid", num(p, "id"), "文章");
		int cid = a.getInt("cid");
		a.put("clicks", a.getInt("clicks") + 1);
		JSONArray pages = a.getJSONArray("pages"), cinfo = new JSONArray(), pageinfo = new JSONArray();
		for (int i = 0; i < pages.length(); i++)
		{
			cinfo.put(expand(pages.getJSONObject(i).getString("html")));
			pageinfo.put(pages.getJSONObject(i).getString("title"));
		}
		return ok(new JSONObject().put("totalpage", pages.length())
				.put("comments", rows("comments", c -> c.optInt("cid") == cid).size())
				.put("subject", a.getString("subject"))
				.put("isoriginal", String.valueOf(a.getInt("isoriginal")))
				.put("origin", a.getString("origin"))
				.put("author", a.getString("author"))
				.put("postdate", a.getString("postdate"))
				.put("showurl", "http://www." + site + "/cms/read/" + cid + ".html")
				.put("postimg", url("cms/" + cid + ".png"))
				.put("cinfo", cinfo)
				.put("pageinfo", pageinfo));
	}

	private JSONObject cmsRelevance(Map<String, String> p) throws JSONException
	{
		JSONArray pids = need("articles", "cid", num(p, "id"), "文章").getJSONArray("watches"), data = new JSONArray();
		for (int i = 0; i < pids.length(); i++)
		{
			data.put(watchRow(need("watches", "pid", pids.getInt(i), "手表")));
		}
		return ok(data);
	}

	private JSONObject advImg(Map<String, String> p) throws JSONException
	{
		JSONObject ad = need("adv", "id", num(p, "id"), "广告位");
		return ok(new JSONObject().put("img_url", expand(ad.getString("img_url")))
				.put("img_width", String.valueOf(ad.getInt("img_width")))
				.put("img_height", String.valueOf(ad.getInt("img_height")))
				.put("link_url", expand(ad.getString("link_url"))));
	}

	private JSONObject commentRow(JSONObject c, boolean withArticle) throws JSONException
	{
		JSONObject u = find("users", "uid", c.getInt("uid"));
		JSONObject r = new JSONObject().put("id", c.getInt("id"))
				.put("author", u == null ? "匿名" : u.getString("username"))
				.put("author_avatar", u == null || u.optString("avatar").isEmpty() ? url("avatar/0.png") : expand(u.getString("avatar")))
				.put("comment", c.getString("comment"))
				.put("commenttime", c.getString("commenttime"))
				.put("parentid", c.getInt("parentid"));
		JSONObject parent = c.getInt("parentid") > 0 ? find("comments", "id", c.getInt("parentid")) : null;
		if (parent != null)
		{
			JSONObject pu = find("users", "uid", parent.getInt("uid"));
			r.put("parent", new JSONObject().put("comment", parent.getString("comment")).put("author", pu == null ? "匿名" : pu.getString("username")));
		}
		if (withArticle)
		{
			r.put("cid", c.getInt("cid")).put("subject", find("articles", "cid", c.getInt("cid")).getString("subject"));
		}
		return r;
	}

	private JSONObject cmsComment(Map<String, String> p) throws JSONException
	{
		int cid = need("articles", "cid", num(p, "cid"), "文章").getInt("cid");
		List<JSONObject> l = rows("comments", c -> c.optInt("cid") == cid);
		l.sort(Comparator.comparingInt(c -> c.optInt("id")));
		Map<Integer, Integer> floor = new HashMap<>();
		for (int i = 0; i < l.size(); i++)
		{
			floor.put(l.get(i).getInt("id"), i + 1);
		}
		Collections.reverse(l);
		return page(l, p, c -> commentRow(c, false).put("floor", floor.get(c.getInt("id")))).put("total", l.size());
	}

	private JSONObject commentDo(Map<String, String> p) throws JSONException
	{
		JSONObject user = auth(p);
		int cid = need("articles", "cid", num(p, "cid"), "文章").getInt("cid");
		String text = str(p, "comment");
		if (text.isEmpty())
		{
			throw new ApiError(3002, "评论内容不能为空");
		}
		if (text.codePointCount(0, text.length()) > 140)
		{
			throw new ApiError(3002, "评论内容不能超过140字");
		}
		int pid = num(p, "pid");
		if (pid > 0)
		{
			JSONObject parent = find("comments", "id", pid);
			if (parent == null || parent.getInt("cid") != cid)
			{
				throw new ApiError(3001, "回复的评论不存在");
			}
		}
		int id = 1;
		for (JSONObject c : rows("comments"))
		{
			id = Math.max(id, c.getInt("id") + 1);
		}
		JSONObject c = new JSONObject().put("id", id).put("cid", cid).put("uid", user.getInt("uid")).put("parentid", pid)
				.put("comment", text).put("attitude", num(p, "attitude")).put("commenttime", now());
		mData.getJSONArray("comments").put(c);
		return ok(commentRow(c, false));
	}

	/** Sent comments (comment.cms) or replies others wrote to my comments (comment.cmsreceive). */
	private JSONObject commentList(Map<String, String> p, boolean received) throws JSONException
	{
		int uid = auth(p).getInt("uid");
		List<JSONObject> l = rows("comments", c -> {
			if (!received)
			{
				return c.optInt("uid") == uid;
			}
			JSONObject parent = findQuiet("comments", "id", c.optInt("parentid"));
			return c.optInt("parentid") > 0 && parent != null && parent.optInt("uid") == uid && c.optInt("uid") != uid;
		});
		return page(newestFirst(l, "id"), p, c -> commentRow(c, true));
	}

	private JSONObject findQuiet(String table, String key, int id)
	{
		try
		{
			return find(table, key, id);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	// ---------------------------------------------------------------- collections

	private int collectType(Map<String, String> p)
	{
		int type = num(p, "type");
		if (type != 0 && type != 2)
		{
			throw new ApiError(3003, "收藏类型错误");
		}
		return type;
	}

	private JSONObject collect(Map<String, String> p, boolean run) throws JSONException
	{
		int uid = auth(p).getInt("uid");
		int type = collectType(p), fromid = num(p, "fromid");
		if (type == 0)
		{
			need("watches", "pid", fromid, "手表");
		}
		else
		{
			need("articles", "cid", fromid, "文章");
		}
		JSONArray all = mData.getJSONArray("collects");
		int at = -1;
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject c = all.getJSONObject(i);
			if (c.getInt("uid") == uid && c.getInt("type") == type && c.getInt("fromid") == fromid)
			{
				at = i;
			}
		}
		boolean collected = at >= 0;
		if (run)
		{
			String op = str(p, "do");
			if (op.equals("add") && !collected)
			{
				all.put(new JSONObject().put("uid", uid).put("type", type).put("fromid", fromid));
			}
			else if (op.equals("cancel") && collected)
			{
				all.remove(at);
			}
			else if (!op.equals("add") && !op.equals("cancel"))
			{
				throw new ApiError(3003, "收藏操作错误");
			}
			collected = op.equals("add");
		}
		return ok(new JSONObject()).put("collected", collected);
	}

	private JSONObject collectList(Map<String, String> p) throws JSONException
	{
		int uid = auth(p).getInt("uid");
		int type = collectType(p);
		List<JSONObject> l = rows("collects", c -> c.optInt("uid") == uid && c.optInt("type") == type);
		Collections.reverse(l);
		return page(l, p, c -> type == 0 ? watchRow(find("watches", "pid", c.getInt("fromid"))) : cmsRow(find("articles", "cid", c.getInt("fromid"))));
	}

	// ---------------------------------------------------------------- users

	private JSONObject userLogin(Map<String, String> p) throws JSONException
	{
		if (str(p, "user").isEmpty() || str(p, "pwd").isEmpty())
		{
			throw new ApiError(1003, "请输入用户名和密码");
		}
		JSONObject user = find("users", "username", str(p, "user"));
		if (user == null)
		{
			throw new ApiError(2002, "用户不存在");
		}
		if (!user.getString("password").equals(p.get("pwd")))
		{
			throw new ApiError(2003, "密码错误");
		}
		return loggedIn(ok(new JSONObject()), user);
	}

	private JSONObject binding(String platform, String wbUid) throws JSONException
	{
		for (JSONObject b : rows("bindings"))
		{
			if (b.getString("platform").equals(platform) && b.getString("wb_uid").equals(wbUid))
			{
				return b;
			}
		}
		return null;
	}

	private JSONObject userThird(Map<String, String> p, String platform) throws JSONException
	{
		if (str(p, "wb_uid").isEmpty())
		{
			throw new ApiError(1003, "缺少第三方账号");
		}
		JSONObject b = binding(platform, str(p, "wb_uid"));
		if (b == null)
		{
			return ok(new JSONObject()).put("exist", false);
		}
		b.put("access_token", str(p, "access_token")).put("expires_in", str(p, "expires_in"));
		return loggedIn(ok(new JSONObject()).put("exist", true), find("users", "uid", b.getInt("uid")));
	}

	/** Creates a user bound to the third-party account, or binds an existing user whose password matches. */
	private JSONObject userReg(Map<String, String> p, String platform) throws JSONException
	{
		String username = str(p, "username"), password = p.containsKey("password") ? p.get("password") : "";
		String wbUid = str(p, "wb_uid");
		if (username.isEmpty())
		{
			throw new ApiError(1003, "请输入用户名");
		}
		if (password.length() < 6)
		{
			throw new ApiError(1003, "密码至少6位");
		}
		if (wbUid.isEmpty())
		{
			throw new ApiError(1003, "缺少第三方账号");
		}
		if (binding(platform, wbUid) != null)
		{
			throw new ApiError(2005, "该账号已绑定，请直接登录");
		}
		JSONObject user = find("users", "username", username);
		if (user != null && !user.getString("password").equals(password))
		{
			throw new ApiError(2004, "用户名已存在");
		}
		if (user == null)
		{
			int uid = 1;
			for (JSONObject u : rows("users"))
			{
				uid = Math.max(uid, u.getInt("uid") + 1);
			}
			user = new JSONObject().put("uid", uid).put("username", username).put("password", password)
					.put("avatar", str(p, "avatar")).put("credit_name", "威望").put("credit_value", "0");
			mData.getJSONArray("users").put(user);
		}
		mData.getJSONArray("bindings").put(new JSONObject().put("platform", platform).put("wb_uid", wbUid)
				.put("wb_username", str(p, "wb_username")).put("access_token", str(p, "access_token"))
				.put("expires_in", str(p, "expires_in")).put("uid", user.getInt("uid")));
		return loggedIn(ok(new JSONObject()), user);
	}

	// ---------------------------------------------------------------- brands and series

	private JSONObject bs(int id) throws JSONException
	{
		return find("brandseries", "bsid", id);
	}

	private List<JSONObject> children(int parent) throws JSONException
	{
		return rows("brandseries", b -> b.optInt("parentid") == parent);
	}

	private JSONObject brandList() throws JSONException
	{
		JSONArray a = new JSONArray();
		for (JSONObject b : children(0))
		{
			a.put(new JSONObject().put("bsid", b.getInt("bsid")).put("bsname", b.getString("bsname"))
					.put("bsenname", b.getString("bsenname")).put("bimg", url("bs/" + b.getInt("bsid") + ".png"))
					.put("firstletter", b.getString("firstletter")));
		}
		return ok(a);
	}

	private JSONObject brandSub(Map<String, String> p) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (JSONObject s : children(num(p, "pid")))
		{
			a.put(new JSONObject().put("bsid", s.getInt("bsid")).put("bimg", url("bs/" + s.getInt("bsid") + ".png"))
					.put("bsname", s.getString("bsname")).put("hassub", children(s.getInt("bsid")).isEmpty() ? 0 : 1));
		}
		return ok(a);
	}

	private JSONObject brandBs() throws JSONException
	{
		JSONObject data = new JSONObject();
		JSONArray brands = new JSONArray();
		for (JSONObject b : children(0))
		{
			brands.put(new JSONObject().put("bsid", b.getInt("bsid")).put("bsname", b.getString("bsname")).put("firstletter", b.getString("firstletter")));
			JSONArray series = new JSONArray();
			for (JSONObject s : children(b.getInt("bsid")))
			{
				series.put(new JSONObject().put("bsid", s.getInt("bsid")).put("bsname", s.getString("bsname")));
			}
			data.put(String.valueOf(b.getInt("bsid")), series);
		}
		return ok(data.put("0", brands));
	}

	// ---------------------------------------------------------------- watches

	/** The brand (top) and the direct series (second level) of a watch's seriesid. */
	private JSONObject brandOf(JSONObject w) throws JSONException
	{
		JSONObject b = bs(w.getInt("seriesid"));
		while (b.getInt("parentid") != 0)
		{
			b = bs(b.getInt("parentid"));
		}
		return b;
	}

	private boolean inSeries(JSONObject w, int seriesid)
	{
		JSONObject s = findQuiet("brandseries", "bsid", w.optInt("seriesid"));
		return w.optInt("seriesid") == seriesid || (s != null && s.optInt("parentid") == seriesid);
	}

	private JSONObject kernelOf(JSONObject w) throws JSONException
	{
		return find("kernels", "kid", w.getInt("kernelid"));
	}

	/** The value of a finder key for a watch (kp/kd: the item whose range holds price/diameter). */
	private int selValue(JSONObject w, String key) throws JSONException
	{
		switch (key)
		{
			case "kh": return w.getInt("hid");
			case "kk": JSONObject k = kernelOf(w); return k == null ? 0 : k.getInt("ktid");
			case "kp": case "kd":
				double v = w.getDouble(key.equals("kp") ? "price" : "diameter");
				for (JSONObject it : selItems(key))
				{
					if (v >= it.getDouble("min") && v < it.getDouble("max"))
					{
						return it.getInt("id");
					}
				}
				return 0;
			default: return w.getJSONObject("attr").optInt(key);
		}
	}

	private List<JSONObject> selItems(String key) throws JSONException
	{
		JSONObject c = mData.getJSONObject("sel").getJSONObject(key);
		if (c.has("from"))
		{
			List<JSONObject> l = new ArrayList<>();
			boolean human = c.getString("from").equals("humans");
			for (JSONObject o : rows(c.getString("from")))
			{
				l.add(new JSONObject().put("id", o.getInt(human ? "hid" : "ktid")).put("name", o.getString(human ? "hname" : "ktname")));
			}
			return l;
		}
		JSONArray a = c.getJSONArray("items");
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
		{
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private String selName(JSONObject w, String key) throws JSONException
	{
		int v = selValue(w, key);
		for (JSONObject it : selItems(key))
		{
			if (it.getInt("id") == v)
			{
				return it.getString("name");
			}
		}
		return "";
	}

	private String kernelType(JSONObject w) throws JSONException
	{
		JSONObject k = kernelOf(w);
		return k == null ? "" : find("kernel_types", "ktid", k.getInt("ktid")).getString("ktname");
	}

	private JSONObject watchRow(JSONObject w) throws JSONException
	{
		return new JSONObject().put("pid", w.getInt("pid")).put("pname", w.getString("pname"))
				.put("brandname", brandOf(w).getString("bsname")).put("seriesname", bs(w.getInt("seriesid")).getString("bsname"))
				.put("price", rmb(w.getLong("price"))).put("price_currency", w.getString("price_currency"))
				.put("kerneltype", kernelType(w)).put("diameter", w.getInt("diameter") + "mm")
				.put("material", selName(w, "kc")).put("pimg", url("watch/" + w.getInt("pid") + ".png"));
	}

	/** watch.show (compare = false) or one column of compare.show (compare = true). */
	private JSONObject watchDetail(JSONObject w, boolean compare) throws JSONException
	{
		int pid = w.getInt("pid");
		JSONObject d = watchRow(w);
		List<JSONObject> prices = rows("watch_prices", r -> r.optInt("pid") == pid);
		List<JSONObject> offers = rows("btoc", r -> r.optInt("pid") == pid);
		long minPrice = Long.MAX_VALUE, minOffer = Long.MAX_VALUE;
		for (JSONObject r : prices)
		{
			minPrice = Math.min(minPrice, r.getLong("price_rmb"));
		}
		for (JSONObject r : offers)
		{
			minOffer = Math.min(minOffer, r.getLong("eprice"));
		}
		d.put("btocprice", offers.isEmpty() ? "暂无报价" : rmb(minOffer) + "起")
				.put("waterproof", selName(w, "kf")).put("human", find("humans", "hid", w.getInt("hid")).getString("hname"))
				.put("materialstrap", selName(w, "kt")).put("function", selName(w, "kg"))
				.put("materialglass", selName(w, "kq")).put("shape", selName(w, "ks")).put("color", selName(w, "ky"));
		JSONObject spec = mData.getJSONObject("spec_default"), own = w.optJSONObject("spec");
		for (Iterator<String> it = spec.keys(); it.hasNext(); )
		{
			String k = it.next();
			String v = own != null && own.has(k) ? own.getString(k) : spec.getString(k);
			d.put(k.equals("typetimescale") && !compare ? "typetimesacle" : k, v);
		}
		if (compare)
		{
			JSONObject k = kernelOf(w);
			JSONObject kb = k == null ? null : find("kernel_brands", "kbid", k.getInt("kbid"));
			d.put("kbrand", kb == null ? "" : kb.getString("kbname"));
			for (String key : new String[]{"kname", "kbasekernel", "kdiameter", "kthickness", "kwheel", "kfrequency",
					"khairspring", "kshock", "kgems", "kparts", "kpowertime", "kbatterylife", "kverify"})
			{
				d.put(key, k == null ? "" : k.getString(key));
			}
			return d;
		}
		int imgs = rows("images", r -> r.optInt("pid") == pid).size();
		int cmsnums = rows("articles", a -> contains(a.optJSONArray("watches"), pid)).size();
		return d.put("brandid", brandOf(w).getInt("bsid"))
				.put("hasshopprice", !prices.isEmpty()).put("shopprice", prices.isEmpty() ? "暂无报价" : rmb(minPrice) + "起")
				.put("hasbtocprice", !offers.isEmpty()).put("imgs", imgs).put("cmsnums", cmsnums)
				.put("kernelid", kernelOf(w) == null ? 0 : w.getInt("kernelid"))
				.put("showurl", "http://www." + site + "/watch/show/" + pid + ".html");
	}

	private JSONObject watchCondition(Map<String, String> p) throws JSONException
	{
		JSONObject s = bs(num(p, "seriesid"));
		if (s == null || s.getInt("parentid") == 0)
		{
			throw new ApiError(3001, "系列不存在");
		}
		JSONArray pattern = new JSONArray(), kt = new JSONArray(), hu = new JSONArray();
		for (JSONObject c : children(s.getInt("bsid")))
		{
			pattern.put(new JSONObject().put("bsid", c.getInt("bsid")).put("bsname", c.getString("bsname")));
		}
		for (JSONObject t : rows("kernel_types"))
		{
			kt.put(new JSONObject().put("ktid", t.getInt("ktid")).put("ktname", t.getString("ktname")));
		}
		for (JSONObject h : rows("humans"))
		{
			hu.put(new JSONObject().put("hid", h.getInt("hid")).put("hname", h.getString("hname")));
		}
		JSONObject series = new JSONObject().put("bsname", s.getString("bsname"))
				.put("parentname", bs(s.getInt("parentid")).getString("bsname")).put("hassub", pattern.length() > 0 ? 1 : 0);
		return ok(new JSONObject().put("series", series).put("pattern", pattern).put("libkerneltype", kt).put("libhuman", hu));
	}

	private JSONObject watchList(Map<String, String> p) throws JSONException
	{
		int seriesid = num(p, "seriesid"), ktid = num(p, "ktid"), hid = num(p, "hid");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject w : rows("watches"))
		{
			if (inSeries(w, seriesid) && (ktid == 0 || selValue(w, "kk") == ktid) && (hid == 0 || w.getInt("hid") == hid))
			{
				l.add(w);
			}
		}
		return page(l, p, this::watchRow);
	}

	private JSONObject watchPrice(Map<String, String> p) throws JSONException
	{
		int pid = need("watches", "pid", num(p, "pid"), "手表").getInt("pid");
		JSONArray a = new JSONArray();
		for (JSONObject r : rows("watch_prices", r -> r.optInt("pid") == pid))
		{
			a.put(new JSONObject().put("pid", pid).put("area", r.getString("area")).put("currency", r.getString("currency"))
					.put("price", r.getString("price")).put("price_rmb", rmb(r.getLong("price_rmb"))));
		}
		return ok(a);
	}

	private JSONObject kernelItem(Map<String, String> p) throws JSONException
	{
		JSONObject k = new JSONObject(need("kernels", "kid", num(p, "kid"), "机芯").toString());
		int kid = k.getInt("kid");
		return ok(k.put("ktname", find("kernel_types", "ktid", k.getInt("ktid")).getString("ktname"))
				.put("kbname", find("kernel_brands", "kbid", k.getInt("kbid")).getString("kbname"))
				.put("kimg", url("kernel/" + kid + ".png")).put("kimgback", url("kernel/" + kid + "-back.png")));
	}

	private JSONObject imgShow(Map<String, String> p) throws JSONException
	{
		JSONObject w = need("watches", "pid", num(p, "pid"), "手表");
		int pid = w.getInt("pid");
		JSONArray groups = new JSONArray();
		for (JSONObject t : rows("image_types"))
		{
			int type = t.getInt("imgtype");
			JSONArray imgs = new JSONArray();
			for (JSONObject i : rows("images", r -> r.optInt("pid") == pid && r.optInt("imgtype") == type))
			{
				int id = i.getInt("id");
				imgs.put(new JSONObject().put("id", id).put("pid", pid)
						.put("thumb_imgurl", url("img/" + id + "-thumb.png")).put("imgurl", url("img/" + id + ".png"))
						.put("imgsize", i.getString("imgsize")).put("imgtype", String.valueOf(type))
						.put("imgorigininfo", i.getString("imgorigininfo")).put("imginfo", i.getString("imginfo"))
						.put("showurl", "http://www." + site + "/watch/show/" + pid + ".html#img" + id)
						.put("brandname", brandOf(w).getString("bsname")).put("seriesname", bs(w.getInt("seriesid")).getString("bsname"))
						.put("pname", w.getString("pname")));
			}
			if (imgs.length() > 0)
			{
				groups.put(new JSONObject().put("imgtype", type).put("imgtypename", t.getString("imgtypename")).put("imgdata", imgs));
			}
		}
		return ok(groups);
	}

	private JSONObject btocProduct(Map<String, String> p) throws JSONException
	{
		int pid = need("watches", "pid", num(p, "pid"), "手表").getInt("pid");
		List<JSONObject> l = rows("btoc", r -> r.optInt("pid") == pid);
		List<JSONObject> all = rows("btoc");
		return page(l, p, r -> {
			JSONObject web = find("websites", "id", r.getInt("website"));
			int n = all.indexOf(r) + 1;
			return new JSONObject().put("pid", pid).put("discount", r.getDouble("discount")).put("eprice", rmb(r.getLong("eprice")))
					.put("eurl", url("buy/" + n + ".html")).put("saler", r.getString("saler")).put("salerurl", url("buy/saler-" + n + ".html"))
					.put("website", web.getString("name")).put("websitelogo", url("website/" + web.getInt("id") + ".png"))
					.put("websiteurl", expand(web.getString("url")));
		});
	}

	// ---------------------------------------------------------------- dealers

	private JSONObject salerList(Map<String, String> p) throws JSONException
	{
		int brandid = num(p, "brandid"), areaid = num(p, "areaid"), typeid = num(p, "typeid");
		List<JSONObject> l = rows("salers", s -> {
			JSONObject area = findQuiet("areas", "said", s.optInt("said"));
			return (brandid == 0 || contains(s.optJSONArray("brands"), brandid))
					&& (areaid == 0 || s.optInt("said") == areaid || (area != null && area.optInt("parentid") == areaid))
					&& (typeid == 0 || s.optInt("stype") == typeid);
		});
		return page(l, p, s -> new JSONObject().put("sid", s.getInt("sid")).put("sname", s.getString("sname"))
				.put("stype", s.getInt("stype")).put("isrepair", s.getInt("isrepair")).put("saddress", s.getString("saddress"))
				.put("stel", s.getString("stel")).put("smobile", s.getString("smobile"))
				.put("slatitude", s.getString("slatitude")).put("slongitude", s.getString("slongitude")));
	}

	private JSONObject salerArea(Map<String, String> p) throws JSONException
	{
		int pid = p.containsKey("pid") ? num(p, "pid") : -1;
		return ok(new JSONArray(rows("areas", a -> pid == -1 || a.optInt("parentid") == pid)));
	}

	// ---------------------------------------------------------------- finder, search, compare

	private JSONObject selCondition() throws JSONException
	{
		JSONObject data = new JSONObject(), sel = mData.getJSONObject("sel");
		for (Iterator<String> it = sel.keys(); it.hasNext(); )
		{
			String key = it.next();
			JSONArray items = new JSONArray();
			for (JSONObject i : selItems(key))
			{
				items.put(new JSONObject().put("id", i.getInt("id")).put("name", i.getString("name")));
			}
			data.put(key, new JSONObject().put("name", sel.getJSONObject(key).getString("name")).put("items", items));
		}
		return ok(data);
	}

	/** Watches matching kb, kseries and the eleven finder keys, in the order ko asks for. */
	private List<JSONObject> selWatches(Map<String, String> p) throws JSONException
	{
		int kb = num(p, "kb"), kseries = num(p, "kseries"), ko = num(p, "ko");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject w : rows("watches"))
		{
			boolean match = (kb == 0 || brandOf(w).getInt("bsid") == kb) && (kseries == 0 || inSeries(w, kseries));
			for (String key : SEL_KEYS)
			{
				match &= num(p, key) == 0 || selValue(w, key) == num(p, key);
			}
			if (match)
			{
				l.add(w);
			}
		}
		if (ko == 1 || ko == 2)
		{
			l.sort(Comparator.comparingLong(w -> ko == 1 ? w.optLong("price") : -w.optLong("price")));
		}
		return l;
	}

	private JSONObject searchWatch(Map<String, String> p) throws JSONException
	{
		String kw = str(p, "keyword").toLowerCase();
		if (kw.isEmpty())
		{
			throw new ApiError(1003, "请输入搜索关键词");
		}
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject w : rows("watches"))
		{
			JSONObject b = brandOf(w), s = bs(w.getInt("seriesid")), parent = bs(s.getInt("parentid"));
			String text = (w.getString("pname") + "\n" + b.getString("bsname") + "\n" + b.getString("bsenname") + "\n"
					+ s.getString("bsname") + "\n" + parent.getString("bsname")).toLowerCase();
			if (text.contains(kw))
			{
				l.add(w);
			}
		}
		return page(l, p, this::watchRow);
	}

	private JSONObject compareShow(Map<String, String> p) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (String k : new String[]{"pid1", "pid2"})
		{
			a.put(watchDetail(need("watches", "pid", num(p, k), "手表"), true));
		}
		return ok(a);
	}

	// ---------------------------------------------------------------- static files

	private static byte[] placeholderPng() throws IOException
	{
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xCCCCCC));
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
