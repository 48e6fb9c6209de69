/*
 * Servlet at /auth that handles GET and POST the same way, choosing an action from the msg_id
 * parameter. Login, logout and ping each build a NameValuePairs request and send it through the
 * shared RestfulController, which is taken from ApplicationProperties when the servlet is created.
 * Each action logs the message from the response. The reply body is JSON: a fixed success object,
 * or an error object built by JSONWebiHelper when msg_id is unknown or an IOException or
 * APIException is thrown.
 */
package webi.security;

import com.transfer.mmapi.MMApiResponseBean;
import com.webi.logging.Logger;
import com.webi.util.JSONWebiHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import medimatrix.api.common.ApplicationProperties;
import medimatrix.api.webgateway.APIException;
import medimatrix.api.webgateway.APIResponse;
import medimatrix.api.webgateway.NameValuePairs;
import medimatrix.api.webgateway.RestfulController;

import webi.Defines;

@WebServlet("/auth")
public class Authenticate extends HttpServlet {  

    /**
     * These three fields are resolved once, when the servlet instance is created, so the startup
     * listener must already have stored the controller under the apiconnect key.
     */
    private final ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
    private final Logger logger = appProps.getApplicationLogger();
    private final RestfulController controller = (RestfulController) appProps.get(Defines.API_CONNECTION);
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
         
        String msg_id = request.getParameter("msg_id");
        String user = request.getParameter("user");
        String password = request.getParameter("password");
        String pin = request.getParameter("pin");
        
        JSONWebiHelper jsonHelper = new JSONWebiHelper();
        // Default reply for every recognised msg_id; the content of the API response never changes
        // it.
        String jsonStr = "{\"success\": \"true\"}";
        
        try {
            // a missing msg_id falls through to the error reply
            switch (msg_id == null ? "" : msg_id) {
                // The password and pin are forwarded exactly as received, and only the user name
                // is logged.
                case "api_login":
                    {
                        NameValuePairs np = new NameValuePairs();
                        logger.info("Logging in as user  " + user);
                        np.addPair("msg_id","api_login");
                        np.addPair("user",user);
                        np.addPair("password",password);
                        np.addPair("pin",pin);

                        APIResponse resp = controller.executeAPI(np);
                        // Unlike ping, this case casts the response data without checking it for
                        // null.
                        MMApiResponseBean loginResp = (MMApiResponseBean) resp.getData();
                        logger.info(loginResp.getMessage());
                        break;
                    }
            case "api_logout":
            {
                NameValuePairs np = new NameValuePairs();
                np.addPair("msg_id","api_logout");

                APIResponse resp = controller.executeAPI(np);
                MMApiResponseBean logoutResp = (MMApiResponseBean) resp.getData();
                logger.info(logoutResp.getMessage());
                // After logout the client is redirected to login.html, and the method then
                // continues to the shared JSON writing below.
                response.sendRedirect("login.html");
                break;
                    }
            case "api_ping":
            {   
                NameValuePairs np = new NameValuePairs();
                np.addPair("msg_id","api_ping");
                
                APIResponse resp = controller.executeAPI(np);
                // Ping tolerates a response with no data and simply logs nothing in that case.
                if(resp.getData() != null) {
                    MMApiResponseBean pingResp = (MMApiResponseBean) resp.getData();
                    logger.info(pingResp.getMessage());
                }
                break;
            }
            default:
            // Any msg_id other than the three cases, including a missing one, gets this error
            // reply.
            jsonHelper.setErrorMsg("No such message ID registered");
            jsonStr = jsonHelper.jsonToErrorString();
            break;
            }
                
        } catch (IOException | APIException ex) {
            // A fresh helper builds the error reply from the exception's message, replacing the
            // success JSON.
            jsonHelper = new JSONWebiHelper();
            jsonHelper.setErrorMsg(ex.getMessage());
            jsonStr = jsonHelper.jsonToErrorString();
        }

        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        
        out.print(jsonStr);
        out.flush();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share one handler, so the parameters can come from the query string or from
        // a form body.
        processRequest(request, response);
    }
   
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Authentication Servlet";
    }

}
