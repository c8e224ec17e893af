// Stand-in for the company's server: its FTP server, handed on to Apache FtpServer. Users are u1
// (base and export.db download) and u<IDWorkerAndroid> / <IDWorkerAndroid> for every operator in
// the server's base; all share one home folder with Update/ and Import/, and may write.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

final class FtpStandIn {
	/** The user and password DBAndroidActivity gives for the base and export.db downloads. */
	static final String BASE_USER = "u1";
	static final String BASE_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	private static final Pattern OPERATOR_USER = Pattern.compile("u(\\d{1,9})");

	private final ServerBase base;
	private final File home;
	private final File work;
	private FtpServer server;

	FtpStandIn(ServerBase base, File home, File work) {
		this.base = base;
		this.home = home;
		this.work = work;
	}

	void start(String host, int port) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(host);
		data.setPassiveExternalAddress(host);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(false);
		connections.setMaxLogins(100);
		factory.setConnectionConfig(connections.createConnectionConfig());
		NativeFileSystemFactory files = new NativeFileSystemFactory();
		files.setCreateHome(true);
		factory.setFileSystem(files);
		factory.setUserManager(new Users());
		Map<String, Ftplet> ftplets = new HashMap<>(); // FtpServer clears it when it stops
		ftplets.put("stand-in", new Hooks());
		factory.setFtplets(ftplets);
		server = factory.createServer();
		server.start();
	}

	void stop() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** u1 with its password; u<N> / <N> while N is an IDWorkerAndroid in AndroidOperators. */
	private User user(String name) {
		if (name == null)
			return null;
		String password = null;
		if (BASE_USER.equals(name)) {
			password = BASE_PASSWORD;
		} else {
			Matcher m = OPERATOR_USER.matcher(name);
			try {
				if (m.matches() && base.isOperator(Long.parseLong(m.group(1))))
					password = m.group(1);
			} catch (Exception e) {
				return null;
			}
		}
		if (password == null)
			return null;
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setEnabled(true);
		List<Authority> authorities = new ArrayList<>();
		authorities.add(new WritePermission());
		authorities.add(new ConcurrentLoginPermission(0, 0));
		authorities.add(new TransferRatePermission(0, 0));
		user.setAuthorities(authorities);
		return user;
	}

	private final class Users extends AbstractUserManager {
		@Override
		public User getUserByName(String name) {
			return user(name);
		}

		@Override
		public String[] getAllUserNames() throws FtpException {
			List<String> names = new ArrayList<>(Arrays.asList(BASE_USER));
			try {
				for (long id : base.operators())
					names.add("u" + id);
			} catch (Exception e) {
				throw new FtpException(e.getMessage(), e);
			}
			return names.toArray(new String[0]);
		}

		@Override
		public void delete(String name) throws FtpException {
			throw new FtpException("The stand-in's users come from its data");
		}

		@Override
		public void save(User user) throws FtpException {
			throw new FtpException("The stand-in's users come from its data");
		}

		@Override
		public boolean doesExist(String name) {
			return user(name) != null;
		}

		@Override
		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			if (authentication instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
				User user = user(login.getUsername());
				if (user != null && user.getPassword().equals(login.getPassword()))
					return user;
			}
			throw new AuthenticationFailedException("Authentication failed");
		}
	}

	private final class Hooks extends DefaultFtplet {
		/** MKD of a nested path (Import/<device id>/<date>) makes the missing parent folders first. */
		@Override
		public FtpletResult onMkdirStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
			String path = request.getArgument();
			if (path != null) {
				path = path.replace('\\', '/');
				FileSystemView view = session.getFileSystemView();
				for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
					FtpFile parent = view.getFile(path.substring(0, i));
					if (!parent.doesExist() && !parent.mkdir())
						throw new FtpException("Cannot make " + parent.getAbsolutePath());
				}
			}
			return FtpletResult.DEFAULT;
		}

		/** import.zip is made afresh from the server's data when it is downloaded. */
		@Override
		public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
			String path = request.getArgument();
			if (path != null) {
				FtpFile file = session.getFileSystemView().getFile(path);
				if ("/Update/import.zip".equals(file.getAbsolutePath())) {
					try {
						base.writeImport(work, new File(home, "Update"));
					} catch (Exception e) {
						throw new FtpException("import.zip: " + e.getMessage(), e);
					}
				}
			}
			return FtpletResult.DEFAULT;
		}
	}
}
