package com.telvozo.pos.payment;

import com.telvozo.keen.OKeenProject;
import com.telvozo.pos.util.UnsafeSSL;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CashDro {
    private  String name;
    private String password;
    private String ip;
    
    int test = 0;
    
    private static CashDro INSTANCE = null;
    
    private CashDro (String name, String password, String ip){
        this.name = name;
        this.password = password;
        this.ip = ip;
        
    }
    
    public static CashDro getInstance(String name, String password, String ip) {
        if(INSTANCE == null) {
            INSTANCE = new CashDro(name, password, ip);
        }
        return INSTANCE;
    }
    
    public CashDro(){}
    
    /**
     * Test para comprobar si la CashDro responde
     * @return (Integer) codigo de respuesta de la CashDro
     */
    public Integer doTest(){
        String resourceUrl = "https://"+this.ip+"/Cashdro3WS/index.php?operation=doTest&name="+this.name+"&password="+this.password;
        JSONObject response = requestOperation(resourceUrl);
        return (Integer)response.get("code");
    }
    
    /**
     * Metodo que retorna el estado de una operacion
     * @param operationId (string) Identificador de la operacion
     * @return (String) estado de la operacion, o cadena vacia si no se encuentra
     */
    public String checkOperationStatus(String operationId){
        String res ="";
        String resourceUrl = "https://"+this.ip+"/Cashdro3WS/index.php?operation=askOperation&operationId="+operationId+"&name="+this.name+"&password="+this.password;
        JSONObject response = requestOperation(resourceUrl); 
        try {
        JSONObject op = response.getJSONObject("operation");
        
        if (op != null) {
            res = op.getString("state");
        }
        } catch (JSONException ignored) {}
        return res;
    }
    
    /**
     * Inicia una operacion por la cantidad indicada y, si se acepta, la confirma
     * @return respuesta de la CashDro al iniciar la operacion
     */
    public JSONObject doSale(String posId, String posUser, double amount){
        String resourceUrl = "https://"+this.ip+"/Cashdro3WS/index.php?operation=startOperation&name="+this.name+"&password="+this.password+
                "&type=3&posid="+posId+"&posuser="+posUser+"&parameters={\"amount\":\""+Math.round(amount*100)+"\"}";
        System.out.println("url :"+resourceUrl.replace("&password="+this.password, "&password=***"));
        JSONObject response = requestOperation(resourceUrl);
        if(response.getInt("code")==1){
            runOperation(response.getString("data"));  
        }
        return response;
    }
    
    public JSONObject requestOperation(String resourceUrl) throws JSONException{
        OkHttpClient client = UnsafeSSL.getUnsafeOkHttpClient();
        JSONObject jsn = null;
        Request request = new Request.Builder()
        .url(resourceUrl)
        .get()
        .build();
        try (Response response = client.newCall(request).execute()) {
        String body = response.body().string();
        System.out.println("body : "+body);
        jsn = new JSONObject(body);
        System.out.println("code "+jsn.get("code"));
        System.out.println("data"+jsn.get("data"));
        
    } catch (IOException ex) {
        Logger.getLogger(OKeenProject.class.getName()).log(Level.SEVERE, null, ex);
        // Sin respuesta de la CashDro: codigo negativo, como una conexion fallida
        jsn = new JSONObject().put("code", -1);
    }
    return jsn;
    }
    
    public JSONObject runOperation(String operationId) {
        String resourceUrl = "https://"+this.ip+"/Cashdro3WS/index.php?operation=acknowledgeOperationId&name="+this.name+"&password="+this.password+"&operationId="+operationId;
    return requestOperation(resourceUrl);
  }
    
    
    
    
}
