/*
 * Stand-in for the Ruanko and Kocla services that the client's KoclaInterfaceUtil posts to (the
 * *_ruanko_* and *_kocla_* addresses of koala.properties): accounts, parents' phone accounts,
 * Kocla identities, purchase records, Kocla courses and member levels.
 */
package com.obrira.koala.standin;

import com.obrira.koala.entity.Course;
import com.ruanko.MyDes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ruanko paths (/ruanko/*.do) take a MyDes-encrypted JSON object in the form field "data" and
 * answer a MyDes-encrypted JSON array of one object; Kocla paths (/kocla/*.do) take plain form
 * fields (a JSON "template" or single values) and answer a plain JSON object. Codes are sent as
 * text, the way the client reads them (getString and getInt both accept it), except memberLevel.do's,
 * a number that its callers compare with equals(1).
 */
class KoclaServices implements HttpHandler {

	/**
	 * A Ruanko account. family: a parent's account (家长账号) made from a phone (phoneRegister.do),
	 * named after it; kocla: bound to a Kocla identity (考拉身份).
	 */
	static class Account {
		int userId;
		String userName;
		String password;
		String phone;
		boolean family;
		boolean kocla;
	}

	private final Store store;

	KoclaServices(Store store) {
		this.store = store;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, List<String>> form = Dispatcher.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			String answer;
			if (path.contains("/ruanko/")) {
				JSONObject data = new JSONObject(MyDes.decrypt(field(form, "data")));
				answer = MyDes.encrypt(new JSONArray().put(ruanko(name, data)).toString());
			} else {
				answer = kocla(name, form).toString();
			}
			Dispatcher.send(exchange, 200, answer);
		} catch (Exception e) {
			e.printStackTrace();
			Dispatcher.send(exchange, 500, name + ": " + e);
		}
	}

	private JSONObject ruanko(String name, JSONObject data) {
		JSONObject answer = new JSONObject();
		switch (name) {
			case "register.do" -> {
				// 1 registered, 2 the name is taken, 0 no name or password
				String userName = data.optString("username");
				if (userName.isBlank() || data.optString("password").isBlank()) {
					answer.put("register_status", "0");
				} else if (account(userName) != null) {
					answer.put("register_status", "2");
				} else {
					newAccount(userName, data.getString("password"), null);
					answer.put("register_status", "1");
				}
			}
			case "phoneRegister.do" -> {
				// the parent's account of the phone: 1 made now, 2 it existed
				String phone = data.getString("userphone");
				Account account = store.ruankoAccounts.stream().filter(a -> a.family && phone.equals(a.phone)).findFirst().orElse(null);
				answer.put("register_status", account == null ? "1" : "2");
				if (account == null) {
					account = newAccount(phone, data.getString("password"), phone);
					account.family = true;
				}
				answer.put("userName", account.userName);
				answer.put("userId", String.valueOf(account.userId));
			}
			case "family.do" -> {
				// 1: the phone is the family account's own or free (it is taken over), 0: another
				// family account has it
				Account account = account(data.getString("userName"));
				String phone = data.getString("telephone");
				boolean taken = store.ruankoAccounts.stream().anyMatch(a -> a != account && a.family && phone.equals(a.phone));
				if (account != null && !taken) {
					account.phone = phone;
				}
				answer.put("result", account != null && !taken ? "1" : "0");
			}
			case "login.do" -> {
				Account account = account(data.getString("accountNo"));
				boolean ok = account != null && account.password.equals(data.getString("password"));
				answer.put("login_status", ok ? "1" : "0");
				if (ok) {
					answer.put("userName", account.userName);
					answer.put("userId", String.valueOf(account.userId));
				}
			}
			default -> throw new IllegalArgumentException("no Ruanko service " + name);
		}
		return answer;
	}

	private JSONObject kocla(String name, Map<String, List<String>> form) {
		JSONObject answer = new JSONObject();
		switch (name) {
			case "register.do" -> {
				// binds the Ruanko account to a Kocla identity: 0 done, 1 no such account, 2 already bound
				JSONObject template = new JSONObject(field(form, "template"));
				Account account = account(template.optString("userName"));
				String state = account == null ? "1" : account.kocla ? "2" : "0";
				if (account != null) {
					account.kocla = true;
					if (template.has("userCellphone")) {
						account.phone = template.getString("userCellphone");
					}
				}
				answer.put("state", state);
				answer.put("message", switch (state) {
					case "0" -> "绑定考拉身份成功";
					case "1" -> "账号未注册";
					default -> "账号已绑定考拉身份";
				});
			}
			case "recordErp.do" -> {
				// 0 recorded, 3 parameters missing, 4 no account bound to Kocla
				JSONObject template = new JSONObject(field(form, "template"));
				Account account = account(template.optString("userName"));
				String state;
				if (template.optString("classesId").isEmpty()) {
					state = "3";
				} else if (account == null || !account.kocla) {
					state = "4";
				} else {
					store.koclaPurchases.add(Map.of("userName", account.userName, "phone", template.optString("phone"),
							"classesId", template.getString("classesId"), "modifyTime", template.optString("modifyTime")));
					state = "0";
				}
				answer.put("state", state);
				answer.put("message", "0".equals(state) ? "添加购买记录成功" : "添加购买记录失败");
			}
			case "courses.do" -> {
				// the school's courses sold at Kocla (the stored courses), with the seats left
				JSONArray courses = new JSONArray();
				for (Course course : store.courses) {
					courses.put(new JSONObject().put("id", String.valueOf(course.getCourseId()))
							.put("name", course.getCourseName()).put("courseTimes", course.getCountNum())
							.put("price", course.getUnitPrice()).put("surplus", seatsLeft(course.getCourseId()))
							.put("discount", ""));
				}
				answer.put("code", "200");
				answer.put("courses", courses);
			}
			case "memberLevel.do" -> {
				// the level by the money the family account recharged (its vouchers' rechargeMoney):
				// 普通用户 below 1000, 银卡会员 below 5000, else 金卡会员; a recharge of chongZhiJinE
				// earns a voucher (预计返券) of 5% of it; the code is a number, 1 for a known account,
				// as the recharge dialog tests it (equals(1))
				Account account = account(field(form, "yongHuMing"));
				double recharged = store.erpVoucherInfos.stream()
						.filter(v -> account != null && account.userName.equals(v.getFamilyAccount()) && v.getRechargeMoney() != null)
						.mapToDouble(v -> v.getRechargeMoney().doubleValue()).sum();
				String added = field(form, "chongZhiJinE");
				answer.put("code", account == null ? 0 : 1);
				answer.put("dengJiMingCheng", recharged < 1000 ? "普通用户" : recharged < 5000 ? "银卡会员" : "金卡会员");
				if (added != null) {
					answer.put("yuJiFanQuanMianZhi", Math.round(Double.parseDouble(added) * 5) / 100.0);
				}
			}
			default -> throw new IllegalArgumentException("no Kocla service " + name);
		}
		return answer;
	}

	/**
	 * Seats left in a course: 30 a class, over its classes, less the students attending them.
	 */
	private int seatsLeft(int courseId) {
		int seats = 0;
		for (var teachClass : store.teachClasses) {
			if (teachClass.getCourse() != null && teachClass.getCourse().getCourseId() == courseId) {
				seats += 30 - (int) store.studentClasses.stream()
						.filter(sc -> sc.getClassId() == teachClass.getClassId() && sc.getEnabled() == 1).count();
			}
		}
		return seats;
	}

	private Account account(String userName) {
		return store.ruankoAccounts.stream().filter(a -> a.userName.equals(userName)).findFirst().orElse(null);
	}

	private Account newAccount(String userName, String password, String phone) {
		Account account = new Account();
		account.userId = store.nextId();
		account.userName = userName;
		account.password = password;
		account.phone = phone;
		store.ruankoAccounts.add(account);
		return account;
	}

	private static String field(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? null : values.get(0);
	}
}
