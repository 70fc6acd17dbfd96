/*
 * Static helpers that call two remote services over HTTP POST and turn their replies into org.json
 * objects or course lists. Calls to the 软酷 side build a small JSON text, encrypt it with MyDes,
 * and send it as the data field with a fixed fromSystem tag. They then decrypt the reply and read
 * the first element of a JSON array. Calls to the 考拉 side serialize a parameter map with Gson into
 * a single template field and map the reply's state and message to code and msg. userRegister
 * chains a 软酷 check into a 考拉 registration, and the private methods near the end drive these
 * helpers from sample data or a local text file.
 */
package com.obrira.koala.util;

import com.alipay.api.internal.util.StringUtils;
import com.google.gson.Gson;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.PropertyUtil;
import com.obrira.koala.vo.KoclaCourseVo;
import com.obrira.koala.vo.OrderDiscountVo;
import com.ruanko.MyDes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KoclaInterfaceUtil {

	/**
	 * 软酷结合考拉校验账号是否存在并注册账号
	 *
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static JSONObject userRegister(Map<String, String> params) throws Exception {
		// The 软酷 check runs first, and its register_status decides whether the 考拉 registration
		// runs at all. params must hold userName and password for that check, plus the fields the
		// 考拉 template needs.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = userRuankoRegister(params.get("userName"), params.get("password"));

			// Appending "" turns a numeric or a string code into text, so a reply of 1 or "1" both
			// match case "1". userRuankoRegister returns an error object instead of throwing, so a
			// failed request arrives here as code 400, falls to default and is returned with its
			// msg unchanged.
			String code = jsonObject.get("code") + "";
			switch (code) {
				case "0":
					jsonObject.put("msg","无法注册！");
					break;
				case "1":
					// Replaces the 软酷 result entirely, so the caller sees the 考拉 state and message
					// rather than register_status.
					jsonObject = userKoclaRegister(params);
					break;
				case "2":
					jsonObject.put("msg","账号已存在！");
					break;
				default:
					break;
			}
			return jsonObject;
		} catch (Exception e) {
			jsonObject= new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		}
	}

	/**
	 * 软酷用户注册
	 *
	 * @param userphone
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static JSONObject phoneRuankoRegister(String userphone, String password)
			throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			// JSONObject.quote escapes quotes and backslashes in each value. A null argument
			// becomes the text "null" through String.valueOf, so it is sent as a string rather
			// than as a JSON null.
			String json = "{\"userphone\":" + JSONObject.quote(String.valueOf(userphone)) + ",\"password\":" + JSONObject.quote(String.valueOf(password)) + "}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");
			// 向软酷请求
			String jsonStr = MyDes.decrypt(HttpClinetUtils.post(PropertyUtil.getProperty("phone_ruanko_url"), params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			jsonObject = jsonArray.getJSONObject(0);
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			// 出错时返回错误信息，不向外抛出
			return jsonObject;
		}
	}

	/**
	 * 判断该家庭账号与已存在软酷中的账号信息是否重复
	 *
	 * @param username
	 * @param telephone
	 * @return
	 */
	public static JSONObject familyRuanko(String username, String telephone) {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = "{\"userName\":" + JSONObject.quote(String.valueOf(username)) + ",\"telephone\":" + JSONObject.quote(String.valueOf(telephone)) + "}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");
			// 向软酷请求
			String jsonStr = MyDes.decrypt(HttpClinetUtils.post(PropertyUtil.getProperty("family_ruanko_url"), params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			// Only the result field of the first array element is kept, renamed to code, and every
			// other field of the reply is dropped.
			jsonObject.put("code", ((JSONObject) jsonArray.get(0)).get("result"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 登记考勤卡信息
	 * @param uid
	 * @param dwMachineNumber
	 * @param userInfos
	 * @param type
	 * @return
	 */
	public static JSONObject kaoqinUserInfo(String uid,String dwMachineNumber,List userInfos,String type){
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String,String>();
			params.put("uid",uid);
			params.put("dwMachineNumber",dwMachineNumber);
			// userInfos is sent as its toString text and is not encrypted, unlike the 软酷 calls.
			params.put("userInfos",String.valueOf(userInfos));
			params.put("type",type);
			// kaoqin_url is a base address, and the setUserInfo path is joined to it by plain
			// concatenation.
			String url = PropertyUtil.getProperty("kaoqin_url")+"/setUserInfo";
			String jsonStr = HttpClinetUtils.post(url, params);

			JSONArray jsonArray = new JSONArray(jsonStr);
			// The server's resultMsg is stored under resultCode; on failure the same key holds 400
			// instead.
			jsonObject.put("resultCode",((JSONObject)jsonArray.get(0)).get("resultMsg"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject= new JSONObject("{\"resultCode\":400,\"resultMsg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 注册软酷账号
	 * @param username
	 * @param password
	 * @return
	 */
	public static JSONObject userRuankoRegister(String username,String password) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = "{\"username\":" + JSONObject.quote(String.valueOf(username)) + ",\"password\":" + JSONObject.quote(String.valueOf(password)) + "}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");
			// 向软酷请求
			String jsonStr = MyDes.decrypt(HttpClinetUtils.post(PropertyUtil.getProperty("user_ruanko_url"), params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			// register_status becomes code. userRegister treats 0 as cannot register, 1 as go on
			// to the 考拉 registration, and 2 as already exists.
			jsonObject.put("code", ((JSONObject) jsonArray.get(0)).get("register_status"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 软酷用户登录
	 *
	 * @param accountNo
	 * @param password
	 * @return
	 */
	public static JSONObject userRuankoLogin(String accountNo, String password) throws Exception {
		JSONObject jsonObject = new JSONObject();
		String jsonStr="";
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = "{\"accountNo\":" + JSONObject.quote(String.valueOf(accountNo)) + ",\"password\":" + JSONObject.quote(String.valueOf(password)) + "}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");
			// 向软酷请求
			jsonStr = MyDes.decrypt(HttpClinetUtils.post(PropertyUtil.getProperty("user_ruanko_login"), params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			// The whole first element is returned, with login_status copied to code so callers can
			// test code as they do with the other helpers.
			jsonObject = (JSONObject) jsonArray.get(0);
			jsonObject.put("code", jsonObject.get("login_status"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 调用软酷接口，获取用户信息
	 *
	 * @param accountNo
	 * @return
	 */
	public static JSONObject getRuankoUserInfo(String accountNo) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = "{\"accountNo\":" + JSONObject.quote(String.valueOf(accountNo)) + "}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");
			// 向软酷请求
			String get_ruanko_user_info_url = PropertyUtil.getProperty("get_ruanko_user_info").trim();
			String jsonStr = MyDes.decrypt(HttpClinetUtils.post(get_ruanko_user_info_url, params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			// Every field of the first element is returned as is; loginRuanko reads result,
			// username and userid from it.
			jsonObject = (JSONObject) jsonArray.get(0);
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 调用软酷接口，向考拉钱包返还金额
	 *
	 * @param money
	 * @param name
	 * @param remark
	 * @param state
	 * @param business_id
	 * @return
	 */
	public static JSONObject returnMoneyToKaoLaQianBao(Double money, String name, String remark, int state, String business_id) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			// operation_type is fixed at 0 here, and money, money_state and operation_type are all
			// sent as quoted strings. For example, money 12.5 and state 1 give "money":"12.5" and
			// "money_state":"1". A null money fails in toString inside the try and so yields the
			// error object.
			int operation_type = 0;
			String json = "{\"money\":\"" + money.toString() + "\",\"user_name\":" + JSONObject.quote(String.valueOf(name)) + ", \"remark\":" + JSONObject.quote(String.valueOf(remark)) + ",\"money_state\":\"" + state + "\",\"business_id\":" + JSONObject.quote(String.valueOf(business_id)) + ",\"operation_type\":\"" + operation_type + "\"}";
			json = MyDes.encrypt(json);
			params.put("data", json);
			params.put("fromSystem", "kocla_erp");

			String return_ruanko_kaola_qianbao = PropertyUtil.getProperty("return_ruanko_kaola_qianbao").trim();
			String jsonStr = MyDes.decrypt(HttpClinetUtils.post(return_ruanko_kaola_qianbao, params));
			JSONArray jsonArray = new JSONArray(jsonStr);
			jsonObject = (JSONObject) jsonArray.get(0);
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 软酷结合考拉文档
	 * 当软酷用户存在且未关联考拉身份时,完成考拉体系院校注册并绑定软酷身份
	 *
	 * @param params{weixin:String,nickName=String,password=String,userCellphone=String}
	 * @return
	 */
	public static JSONObject userKoclaRegister(Map<String, String> params) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			String user_kocla_url = PropertyUtil.getProperty("user_kocla_url").trim();
			// Gson turns the whole map into one JSON object, such as
			// {"weixin":"w","nickName":"n"}, which is sent unencrypted as the only template
			// parameter.
			String json = new Gson().toJson(params);
			Map<String, String> param = new HashMap<String, String>();
			param.put("template", json);
			//向考拉请求
			String jsonStr = HttpClinetUtils.post(user_kocla_url, param);
			// The 考拉 reply is a single object, not an array. Its state and message are renamed to
			// code and msg, and every other field is dropped.
			JSONObject kocla_jsonObject = new JSONObject(jsonStr);
			jsonObject.put("code", kocla_jsonObject.get("state"));
			jsonObject.put("msg", kocla_jsonObject.get("message"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject= new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 软酷结合考拉文档
	 * 根据微信授权登录并登录场景二维码,修改并校验用户手机号
	 *
	 * @param params{weixin:String,nickName=String,password=String,userCellphone=String}
	 * @return
	 */
	public static JSONObject validateKoclaAccount(Map<String, String> params) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			// Same request and reply handling as userKoclaRegister, but posted to the
			// validate_kocla_url endpoint.
			String json = new Gson().toJson(params);
			Map<String, String> param = new HashMap<String, String>();
			param.put("template", json);
			//向考拉请求
			String jsonStr = HttpClinetUtils.post(PropertyUtil.getProperty("validate_kocla_url"), param);
			JSONObject kocla_jsonObject = new JSONObject(jsonStr);
			jsonObject.put("code", kocla_jsonObject.get("state"));
			jsonObject.put("msg", kocla_jsonObject.get("message"));
			return jsonObject;
		} catch (Exception e) {
			jsonObject= new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}


	/**
	 * 软酷充值记入考拉账户
	 *
	 * @param params(String userPhone, String money)
	 * @return
	 */
	public static JSONObject recordERP(Map<String, String> params) {
		JSONObject jsonObject = new JSONObject();
		try {
			String json = new Gson().toJson(params);
			Map<String, String> param = new HashMap<String, String>();
			param.put("template", json);
			//向考拉请求
			String jsonStr = HttpClinetUtils.post(PropertyUtil.getProperty("record_erp_url"), param);
			JSONObject kocla_jsonObject = new JSONObject(jsonStr);
			jsonObject.put("code", kocla_jsonObject.get("state"));
			// getInt needs a numeric state. States 2, 3 and 4 get local messages, while any other
			// state, success included, keeps the server's message. A non-numeric state throws and
			// ends in the code 400 object.
			switch (jsonObject.getInt("code")) {
				case 2:
					jsonObject.put("msg", "手机号码未在考拉网登记");
					break;
				case 3:
					jsonObject.put("msg", "添加购买记录接口参数错误");
					break;
				case 4:
					jsonObject.put("msg", "账号未注册或未绑定考拉网身份");
					break;
				default:
					jsonObject.put("msg", kocla_jsonObject.get("message"));
					break;
			}

			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	/**
	 * 获取所有课程
	 *
	 * @param schoolId
	 * @return
	 */
	public static List<KoclaCourseVo> getCourseByOrgId(int schoolId) throws Exception {
		JSONObject jsonObject = new JSONObject();
		List<KoclaCourseVo> koclaCourseVos = new ArrayList<>();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", schoolId + "");
			String jsonStr = HttpClinetUtils.post(PropertyUtil.getProperty("get_course_url"), params);
			// An empty reply is replaced by a code 400 body, so it still parses and takes the
			// non-200 path below, giving an empty list rather than an exception.
			if ("".equals(jsonStr)) {
				jsonStr = "{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}";
			}
			jsonObject = new JSONObject(jsonStr);
			JSONArray jsonArray = null;
			String code = jsonObject.getString("code");
			// Only the code text "200" fills the list; any other code returns an empty list
			// without raising an error.
			if ("200".equals(code)) {
				jsonArray = jsonObject.getJSONArray("courses");
				for (int i = 0; i < jsonArray.length(); i++) {
					KoclaCourseVo vo = new KoclaCourseVo();
					JSONObject json = (JSONObject) jsonArray.get(i);
					vo.setCourseId(json.getString("id"));
					vo.setCourseName(json.getString("name"));
					vo.setCourseTimes(json.getInt("courseTimes"));
					vo.setPrice(json.getDouble("price"));
					vo.setSurplus(json.getInt("surplus"));
					// A malformed discount entry throws inside setDiscountList, and the whole call
					// then fails with a wrapped exception, losing the courses already read.
					vo.setDiscountList(setDiscountList(json.getString("discount")));
					koclaCourseVos.add(vo);
				}
			}
			return koclaCourseVos;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		}
	}

	/**
	 * Parses semicolon-separated entries of the form discount,count. For "8,2;9,1" it builds 8折
	 * with discount 8 and degreeRum 2, then 9折 with 9 and 1, then the trailing 自定义 entry. An entry
	 * with no comma or with non-numeric parts throws.
	 */
	private static List<OrderDiscountVo> setDiscountList(String discount) {
		List<OrderDiscountVo> discountList = new ArrayList<>();
		if (null != discount && !"".equals(discount)) {
			String[] strs = discount.split(";");
			for (int i = 0; i < strs.length; i++){
				OrderDiscountVo vo = new OrderDiscountVo();
				String[] discountStr = strs[i].split(",");
				vo.setDiscount(Integer.valueOf(discountStr[0]));
				vo.setDiscountName(discountStr[0] + "折");
				vo.setDegreeRum(Integer.valueOf(discountStr[1]));
				discountList.add(vo);
			}
		} else {
			// Null or empty text yields a single 原价 entry with both values set to 0 in place of
			// parsed entries.
			OrderDiscountVo discountVo = new OrderDiscountVo();
			discountVo.setDiscountName("原价");
			discountVo.setDiscount(0);
			discountVo.setDegreeRum(0);
			discountList.add(discountVo);
		}
		// A 自定义 entry with zeros is appended in every case, so the list always ends with it.
		OrderDiscountVo discountVo = new OrderDiscountVo();
		discountVo.setDiscountName("自定义");
		discountVo.setDiscount(0);
		discountVo.setDegreeRum(0);
		discountList.add(discountVo);
		return discountList;
	}

	/**
	 * 自动选座
	 *
	 * @param courseId
	 * @param studentCode
	 * @param discount
	 * @return
	 */
	public static JSONObject lockSeat(String courseId, String studentCode, int discount) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", courseId);
			params.put("studentCode", studentCode);
			// The discount is sent as decimal text, so 8 becomes "8".
			params.put("discount", discount + "");
			String jsonStr = HttpClinetUtils.post(PropertyUtil.getProperty("lock_seat_url"), params);
			// An empty reply is replaced by a code 400 body. Any non-empty reply is returned
			// whole, whatever its code.
			if ("".equals(jsonStr)) {
				jsonStr = "{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}";
			}
			jsonObject = new JSONObject(jsonStr);
			return jsonObject;
		} catch (Exception e) {
			jsonObject = new JSONObject("{\"code\":400,\"msg\":\"服务器响应错误，请稍后再试！\"}");
			throw new Exception(e);
		} finally {
			return jsonObject;
		}
	}

	public static void main(String[] args) throws Exception {
		// Calls phoneRuankoRegister once with fixed sample values and prints the returned object.
		System.out.println("软酷账号信息："+phoneRuankoRegister("13000000000","123456"));
	}

	/*读文件*/
	private static void loginRuanko() throws Exception {
		// Both paths are fixed local files. The output file is created if it is missing, and it is
		// truncated when opened for writing below.
		File f= new File("D:\\教学点家长信息.txt");
		File f1= new File("D:\\家长信息软酷网注册情况2.txt");
		if (!f1.exists()){
			f1.createNewFile();
		}
		if(f.isFile()&&f.exists()){ //判断文件是否存在
			InputStreamReader read = new InputStreamReader(
					new FileInputStream(f),"UTF-8");//考虑到编码格式
			BufferedReader reader = new BufferedReader(read);
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(f1),"UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			try {
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				// Each input line is split on commas, and its third field is used as the account
				// number. A line with fewer than three fields throws and ends the loop.
				String[] msg=line.split(",");
				JSONObject jsonObject=getRuankoUserInfo(msg[2]);
				String state="注册成功\t";String userName="无\t";String userid="无\t";
				// getString throws if the reply has no result field, for example the code 400
				// error object, and this ends the loop after the finally block closes both
				// streams.
				switch (jsonObject.getString("result")){
					case "0":
						state="注册失败\t";
						break;
					// The -1 case has no break, so it runs on into case "1" and ends with the same
					// phone-exists state, username and userid.
					case "-1":
						userName=jsonObject.getString("username")+"\t";
					case "1":
						state="手机号已存在\t";
						userName=jsonObject.getString("username")+"\t";
						userid=jsonObject.getString("userid")+"\t";
						break;
				}
				// Commas in the input line become tabs, and the added columns are joined with
				// commas. For example, "a,b,c" with result 0 becomes "a\tb\tc,无\t,无\t注册失败\t".
				writer.write(line.replace(",","\t")+","+userName+","+userid+state);
				writer.newLine();
				i++;
					}
			} finally {
			// Closing the writer flushes its buffer to the output file; without it the last lines
			// could be lost.
			writer.close();
			read.close();
			}
		}
	}

	/*注册软酷*/
	private static void userRegisters(Map<String,String>params)throws Exception {
		JSONObject json=null;

		// Overwrites fields in the caller's map with fixed test values, then runs the full
		// registration chain. The map must already hold userName and phone; phone is copied into
		// userCellphone.
		params.put("password","123456");
		params.put("realName","测试订单1");
		params.put("userCellphone",params.get("phone"));
		params.put("identity","0");
		json= userRegister(params);
	System.out.println(json);
	}

	/*添加购买记录*/
	private static void recordERPDemo(Map<String,String>params) {
		JSONObject json=null;
		 // Adds a fixed class id to the caller's map, plus the current time formatted by
		 // CalendarUtils as modifyTime.
		 params.put("classesId","8a2100d14f6abd15014f6e0d5cdc0e21");
		 params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
		json=recordERP(params);
		System.out.println("添加购买记录："+json);

	}

	private static void userKoclaRegisterDemo(Map<String,String>params)throws Exception {
	 // Copies phone into userCellphone; if the map has no phone, userCellphone is set to null.
	 params.put("userCellphone",params.get("phone"));
	 JSONObject json=userKoclaRegister(params);
	 System.out.println("绑定考拉身份:"+json);
	}


	public static JSONObject gethuoQuJiaZhangHuiYuanDengJi(String familyAccount,Double addMoney)throws Exception{
		JSONObject jsonObject = new JSONObject();
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The family account is sent as yongHuMing. chongZhiJinE is added only for a positive
			// amount, so 0 or a negative amount queries the level alone. A null addMoney fails on
			// unboxing and reaches the caller as a wrapped exception.
			params.put("yongHuMing",familyAccount);
			if(addMoney>0){
				params.put("chongZhiJinE",String.valueOf(addMoney));
			}
			String jsonStr = HttpClinetUtils.post(PropertyUtil.getProperty("huoQuJiaZhangHuiYuanDengJi"), params);
			JSONObject json = new JSONObject(jsonStr);
			System.out.println("ERP充值获取预返代金券"+json);
			// When the reply has a level name, code and name are copied, and yuJiFanQuanMianZhi is
			// copied only for a positive amount. Without a name, the level defaults to 普通用户 with a
			// voucher value of 0.00, whatever the amount.
			if(!json.isNull("dengJiMingCheng")){
				jsonObject.put("code",json.get("code"));
				jsonObject.put("dengJiMingCheng",json.getString("dengJiMingCheng"));
				if(addMoney>0){
				   jsonObject.put("yuJiFanQuanMianZhi",json.get("yuJiFanQuanMianZhi"));
				}
			}else{
				jsonObject.put("code",json.get("code"));
				jsonObject.put("dengJiMingCheng","普通用户");
				jsonObject.put("yuJiFanQuanMianZhi",0.00);
			}
			return jsonObject;
		} catch (Exception e) {
			jsonObject.put("code","404");
			throw new Exception(e);
		}
	}
}
