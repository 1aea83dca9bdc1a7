package com.velnovan.smartfront.utils.http;

/**
 * result is "1" on success. PublicTask reports failure as "0", with a message or "0".
 */
public interface Public_Callback {
	/**
	 * 
	 * @Title: callback
	 * @Description: 结果回调
	 * @param @param result 自定义 1 成功 其他失败
	 * @param @param json 返回的数据
	 * @return void 返回类型
	 */
	void callback(String result, String json);
}
