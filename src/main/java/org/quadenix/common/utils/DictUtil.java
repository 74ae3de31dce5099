/*
 * Looks up dictionary entries (SDict) first in the DICT cache and, on a miss, through a REST
 * service whose base address is read once from slw-config.properties when the class loads. Cache
 * keys are built by appending the Md5Util.MD5Encode result of the table and code to fixed prefix
 * strings. The list lookups turn a cached list of ids into entries, fetching one id at a time. All
 * three query methods fall back to sendRequest, which adds a token header, reads the whole
 * response as UTF-8 text and returns it for Gson to parse.
 */
package org.quadenix.common.utils;

import api.Mem;

import com.css.apps.base.dict.model.SDict;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.quadenix.common.helper.PropsHelper;
import org.quadenix.common.helper.StringHelper;
import org.quadenix.rest.client.util.TokenUtil;

public class DictUtil {
	
	/**
	 * Set in the static block below; sendRequest puts it in front of every request path.
	 */
	private final static  String baseRestUrl; 
	static{
		baseRestUrl = PropsHelper.loadProps("slw-config.properties").getProperty("baseRestUrl");
	}
	private final static String queryDictByTableCode="global_dict_memcache:/hibernate_dict.cfg.xml:page:from sdict a where a.uuid=:uuid";
	private final static String queryDictByTable="global_dict_memcache:/hibernate_dict.cfg.xml:com.css.apps.base.dict.model.sdict:";
	private final static String queryDictListByDict = "global_dict_memcache:/hibernate_dict.cfg.xml:page:select a.uuid from sdict a where a.parentid=:parentid order by a.ordernum";
	
	/**
	 * The key hashes table followed by code, so ("a","bc") and ("ab","c") both hash "abc". On a
	 * hit the cached value is treated as a list and its first element is returned. On a miss the
	 * REST text is parsed as a single SDict, which is null if sendRequest returned null.
	 */
	public static SDict queryDictByTableCode(String table,String code){
		String id = Md5Util.MD5Encode(table+code);
		String key = queryDictByTableCode+id;
		String result = null;
		List<SDict> idList = new ArrayList<>(); 
		SDict sdict = new SDict();
		Object object = Mem.DICT.get(key);
		if(object!=null){
			idList = (List<SDict>)object;
			sdict = idList.get(0);
		}else{
			// 缓存未命中时通过 REST 接口查询
			result = sendRequest("/sdict/queryDictByTableCode?table="+table+"&code="+code);
			Gson  gson = new Gson();
			sdict = gson.fromJson(result,SDict.class);
		}
		return sdict;
	}
	
	/**
	 * The key hashes "d_root" followed by table. Each cached id is then fetched on its own, and
	 * ids with no cached entry are skipped. The REST endpoint is called only when no entry at all
	 * was found, so a partly filled cache returns a partial list.
	 */
	public static List<SDict> queryDictListByTable(String table){
		String id = Md5Util.MD5Encode("d_root"+table);
		String listKey = queryDictListByDict+id;
		List<SDict> result = new ArrayList<SDict>();
		List<String> idList = (List<String>)Mem.DICT.get(listKey);
		Gson gson = new Gson();
		if(idList!=null&&idList.size()>0){
			for(String dictId:idList){
				SDict sdict = (SDict)Mem.DICT.get(queryDictByTable+dictId);
				if(sdict!=null){
					result.add(sdict);
				}
			}
		}
		if(result==null||result.size()==0){
			String res = sendRequest("/sdict/queryDictListByTable?table="+table);
			Type type = new TypeToken<List<SDict>>(){}.getType();  
			result  = gson.fromJson(res, type);
		}
		return result;
	}

	/**
	 * Same two-stage lookup as queryDictListByTable, but the list key hashes tableName followed by
	 * code, and the REST fallback sends code as parentCode.
	 */
	public static List<SDict> getDictsByDictCode(String code,String tableName){
		
		String id = Md5Util.MD5Encode(tableName+code);
		String listKey = queryDictListByDict+id;
		List<SDict> result = new ArrayList<SDict>();
		List<String> idList = (List<String>)Mem.DICT.get(listKey);
		Gson gson = new Gson();
		if(idList!=null&&idList.size()>0){
			for(String dictId:idList){
				SDict sdict = (SDict)Mem.DICT.get(queryDictByTable+dictId);
				if(sdict!=null){
					result.add(sdict);
				}
			}
		}
		if(result==null||result.size()==0){
			String res = sendRequest("/sdict/getDictsByDictCode?parentCode="+code+"&tableName="+tableName);
			Type type = new TypeToken<List<SDict>>(){}.getType();  
			result  = gson.fromJson(res, type);
		}
		return result;
	}
	
	
	/**
	 * Returns the whole response body with its line breaks removed, because readLine strips them
	 * before each line is appended. Any exception, including the IOException getInputStream throws
	 * for an error status, is printed and gives null.
	 */
	public static String sendRequest(String requestUrl){
		if(StringHelper.isEmpty(baseRestUrl)){
			Exception e = new Exception(" slw-config.properties err in baseRestUrl !");
			e.printStackTrace();
		}
		String token = TokenUtil.getToken();
		HttpURLConnection connection = null;
		BufferedReader bufferedReader = null;
		try {
			StringBuilder sb = new StringBuilder();
			URL url = new URL(baseRestUrl+requestUrl);  
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("slw.jwt.token", token);
			bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));  
			String inputLine = null;  
			while ((inputLine = bufferedReader.readLine()) != null) {  
				sb.append(inputLine);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
}
