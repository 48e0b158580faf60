/*
 * Serves each incoming Netty message as a JSON user command decoded by a Jackson mapper. A command
 * whose user id or mobile agent id differs from the pair fixed at construction closes the channel.
 * Otherwise its type and any arguments go to the executor, and the returned response is written
 * back as JSON on the same channel. Argument bytes are read by Java object deserialization limited
 * to the ARGS_CLASSES allow-list. Any exception while handling prints its stack trace and closes
 * the channel.
 */
package ru.meldaria.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import ru.meldaria.i.support.UserCommandTypesEnum;
import ru.meldaria.j.StandardResponse;
import ru.meldaria.j.UserCommand;

/**
 * Netty server channel handler for {@link UserCommand} messages.
 * 
 * Translate {@link UserCommand}s to Java method calls. Check equality of user
 * id and mobile agent id values.
 */
public class UCServerHandler extends SimpleChannelHandler {

	/**
	 * Classes that serialized args may hold: an array of strings, numbers, booleans and characters.
	 */
	private static final Set<String> ARGS_CLASSES = new HashSet<String>(Arrays.asList(Object[].class.getName(),
			String.class.getName(), Boolean.class.getName(), Character.class.getName(), Number.class.getName(),
			Byte.class.getName(), Short.class.getName(), Integer.class.getName(), Long.class.getName(),
			Float.class.getName(), Double.class.getName()));

	private final UCExecutor executor;
	private final ObjectMapper om;
	/**
	 * Both ids must match the command's for it to run.
	 */
	private final int userId;
	private final long mobileAgentId;

	/**
	 * Create UCServerHandler instance.
	 * 
	 * @param executor
	 * @param userId
	 *            declare user allowed to run user commands
	 * @param mobileAgentId
	 *            declare mobile agent allowed to run user commands
	 */
	public UCServerHandler(UCExecutor executor, int userId, long mobileAgentId) {
		this.executor = executor;
		this.om = new ObjectMapper();
		this.userId = userId;
		this.mobileAgentId = mobileAgentId;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// Do nothing.
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Channel ch = e.getChannel();
		ChannelBuffer buff = (ChannelBuffer) e.getMessage();
		byte[] message = buff.array();
		UserCommand userCommand = om.readValue(message, UserCommand.class);
		if (userId != userCommand.getUserId() || mobileAgentId != userCommand.getMobileAgentId()) {
			ch.close();
		} else {
			short userCommandTypeId = userCommand.getUserCommandTypeId();
			UserCommandTypesEnum userCommandType = UserCommandTypesEnum.valueOfId(userCommandTypeId);
			byte[] serializedArgs = userCommand.getArgs();
			StandardResponse result;
			// Null or empty argument bytes mean the command runs with no arguments.
			if (serializedArgs == null || serializedArgs.length == 0) {
				result = this.executor.exec(userCommandType);
			} else {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedArgs)) {

					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Checking each class name before resolving it stops the stream from
						// building any other type; Number is listed because boxed numbers such as
						// Integer carry it as their serialized superclass.
						if (!ARGS_CLASSES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Not allowed in user command args");
						return super.resolveClass(desc);
					}
				};
				// An allowed top-level value that is not an Object[], such as a lone String, fails
				// this cast and reaches exceptionCaught.
				Object[] args = (Object[]) in.readObject();
				result = this.executor.exec(userCommandType, args);
			}
			// The response goes out in the same JSON form the command arrived in.
			byte[] response = om.writeValueAsBytes(result);
			ch.write(ChannelBuffers.wrappedBuffer(response));
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		e.getCause().printStackTrace();
		e.getChannel().close();
	}
}
