package ru.meldaria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import ru.meldaria.i.support.ServicesEnum;
import ru.meldaria.j.ErrorMessage;
import ru.meldaria.j.EventWithAtach;
import ru.meldaria.j.SKey;
import ru.meldaria.j.SignInMaRequest;
import ru.meldaria.j.SignInMaResponse;
import ru.meldaria.j.SignUpMa;
import ru.meldaria.j.StandardResponse;

/**
 * Stand-in for the watchdog server, for tests and the start on this machine: plain HTTP on
 * 127.0.0.1 for the four {@link ServicesEnum} paths, accounts and mobile agents kept in memory.
 * A wrong password or an unknown sid is refused with an {@link ErrorMessage}; each event is kept
 * and printed in one line. It grants no key expiry.
 */
public class WatchdogServerStub {

    /** A mobile agent of an account. */
    public static class Agent {
        public final int userId;
        public final long id;
        public byte[] key;
        public final Map<String, Object> properties = new HashMap<String, Object>();

        Agent(int userId, long id) {
            this.userId = userId;
            this.id = id;
        }
    }

    private final ObjectMapper om = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> passwords = new HashMap<String, byte[]>();
    private final Map<String, Integer> userIds = new HashMap<String, Integer>();
    private final List<Agent> agents = new ArrayList<Agent>();
    private final Map<Long, Agent> sessions = new HashMap<Long, Agent>();
    private final List<EventWithAtach> events = new ArrayList<EventWithAtach>();
    private final HttpServer server;

    public WatchdogServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (ServicesEnum service : ServicesEnum.values()) {
            server.createContext(service.PATH, this::handle);
        }
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addAccount(String name, String password) {
        passwords.put(name, password.getBytes());
        userIds.put(name, userIds.size() + 1);
    }

    public synchronized List<Agent> getAgents() {
        return new ArrayList<Agent>(agents);
    }

    public synchronized List<EventWithAtach> getEvents() {
        return new ArrayList<EventWithAtach>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            ServicesEnum service = ServicesEnum.valueOfPath(exchange.getRequestURI().getPath());
            synchronized (this) {
                if (service == ServicesEnum.KSSU) {
                    answer = signUp(om.readValue(exchange.getRequestBody(), SignUpMa.class));
                } else if (service == ServicesEnum.KSSI) {
                    answer = signIn(om.readValue(exchange.getRequestBody(), SignInMaRequest.class));
                } else {
                    answer = event(exchange.getRequestURI().getQuery(),
                            om.readValue(exchange.getRequestBody(), EventWithAtach.class));
                }
            }
        } catch (Exception e) {
            answer = refusal(e.toString());
        }
        byte[] body = om.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object signUp(SignUpMa request) {
        byte[] password = passwords.get(request.getName());
        if (password == null || !Arrays.equals(password, request.getPasswordHash())) {
            return refusal("Wrong name or password");
        }
        int userId = userIds.get(request.getName());
        Agent agent = null;
        for (Agent a : agents) {
            if (a.userId == userId && request.getSKeyValue() != null && Arrays.equals(a.key, request.getSKeyValue())) {
                agent = a;
            }
        }
        if (agent == null) {
            agent = new Agent(userId, agents.size() + 1);
            agents.add(agent);
        }
        agent.key = new byte[16];
        random.nextBytes(agent.key);
        agent.properties.put("mobile-agent-name", request.getMobileAgentName());
        SKey sKey = new SKey();
        sKey.setUserId(userId);
        sKey.setMobileAgentId(agent.id);
        sKey.setValue(agent.key);
        SignInMaResponse response = session(agent);
        response.getProperties().put("incoming-message", "Телефон «" + request.getMobileAgentName() + "» подключен");
        sKey.setCurrentSignInMaResponse(response);
        return sKey;
    }

    private Object signIn(SignInMaRequest request) {
        for (Agent agent : agents) {
            if (agent.userId == request.getUserId() && agent.id == request.getMobileAgentId()) {
                if (request.getProperties() != null) {
                    agent.properties.putAll(request.getProperties());
                }
                return session(agent);
            }
        }
        return refusal("Unknown mobile agent");
    }

    private SignInMaResponse session(Agent agent) {
        SignInMaResponse response = new SignInMaResponse();
        response.setA(random.nextLong() & Long.MAX_VALUE);
        response.setMobileAgentId(agent.id);
        response.setProperties(new HashMap<String, Object>(agent.properties));
        sessions.put(response.getA(), agent);
        return response;
    }

    private Object event(String query, EventWithAtach event) {
        Agent agent = query != null && query.startsWith("a=") ? sessions.get(Long.parseLong(query.substring(2))) : null;
        if (agent == null) {
            return refusal("Unknown sid");
        }
        event.setUserId(agent.userId);
        event.setMobileAgentId(agent.id);
        event.setReceivedTime(new Date());
        if (event.gpsLocation != null) {
            ByteBuffer gps = ByteBuffer.wrap(event.gpsLocation);
            event.setLat(gps.getInt());
            event.setLon(gps.getInt());
            event.setAlt(gps.getInt());
            event.setAcc(gps.getInt());
        }
        if (event.gsmLocation != null) {
            ByteBuffer gsm = ByteBuffer.wrap(event.gsmLocation);
            event.setMcc(gsm.getInt());
            event.setMnc(gsm.getInt());
            event.setLac(gsm.getInt());
            event.setCid(gsm.getInt());
        }
        events.add(event);
        event.setId(events.size());
        System.out.printf("event %d: class %d, time %s, position %d,%d,%d,%d, cell %d,%d,%d,%d, %s, content %d bytes%n",
                event.getId(), event.getEventClassId(), event.getTime(), event.getLat(), event.getLon(),
                event.getAlt(), event.getAcc(), event.getMcc(), event.getMnc(), event.getLac(), event.getCid(),
                event.getDescription(), event.getContent() == null ? 0 : event.getContent().length);
        return Collections.singletonMap("id", event.getId());
    }

    private static StandardResponse refusal(String description) {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setId(-1);
        errorMessage.setDescription(description);
        StandardResponse response = new StandardResponse() {};
        response.setErrorMessage(errorMessage);
        return response;
    }

    /**
     * Runs the stand-in on the given port (0 for any) with accounts given as name:password.
     */
    public static void main(String[] args) throws IOException {
        WatchdogServerStub stub = new WatchdogServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            stub.addAccount(account[0], account[1]);
        }
        System.out.println("watchdog server stand-in at " + stub.getBaseUrl());
    }
}
