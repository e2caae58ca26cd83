package com.taltavel.luckbaby.online;

/**服务器响应后进行的操作*/
public interface MasCtrlcmdHandler {
	//注册返回信息
	int LoginSuccess(int loginFail);	
	
	//重置宫缩
	int ResetToco();
	
	//丢失数据吗
	void FhrDataLoss(String lossIndex);
    
	//修改状态栏显示网络状态  
	void SetNetstat(int nStat);
}
