/*
 * Stand-in for a TrueNAS system, for the plug-in's tests and runs (not part of the plug-in).
 * This file is its iSCSI discovery: a plain HTTP GET on <address>:3260 (?initiator=<iqn>) lists
 * the targets a portal offers there to that initiator, with their LUNs, as the vCenter stand-in
 * asks when a host rescans.
 */
package stub.truenas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Answers {"targets":[{"name":"basename:target","luns":[{"lun":0,"naa":"6589cfc…","size":bytes}]}]},
 * computed from the state at each request; 503 while the iSCSI service is stopped.
 */
final class Discovery extends AbstractHandler {

    private final State state;

    Discovery(State state) {
        this.state = state;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        baseRequest.setHandled(true);
        response.setContentType("application/json");
        String answer;
        if (!request.getMethod().equals("GET")) {
            response.setStatus(405);
            answer = "{\"error\":\"only GET is served\"}";
        } else {
            try {
                answer = state.discovery(request.getLocalAddr(), request.getParameter("initiator")).toString();
            } catch (State.ApiError e) {
                response.setStatus(503);
                answer = State.JSON.createObjectNode().put("error", e.reason()).toString();
            }
        }
        System.out.println("discovery " + request.getRemoteAddr() + " -> " + response.getStatus());
        response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
    }
}
