package com.gardavik.api;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HTTP;

/**
 * The SDK's HTTP access: one shared client that keeps the session's cookies and serves the SDK's
 * threads at once. An app hands an instance to LiveApi.getInstance.
 */
public class BaseApi {
	private static final HttpClient client;
	static {
		PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
		connections.setDefaultMaxPerRoute(20);
		connections.setMaxTotal(40);
		client = new DefaultHttpClient(connections);
	}

	/**
	 * The caller consumes the response's entity, which frees the connection.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/**
	 * Posts the pairs as a UTF-8 form.
	 */
	public static HttpResponse execute(List<NameValuePair> params, HttpPost post) throws IOException {
		post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		return execute(post);
	}

	/**
	 * {CPU time of the whole system, CPU time of this process}, in clock ticks, from /proc; 0
	 * where it can't be read.
	 */
	public static int[] getSystemInf() {
		int[] inf = new int[2];
		try {
			// "cpu  user nice system idle iowait irq softirq ..."
			String[] cpu = readLine("/proc/stat").trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < cpu.length; i++) {
				total += Long.parseLong(cpu[i]);
			}
			inf[0] = (int) total;
			// after "pid (comm)": state is field 3, utime, stime, cutime, cstime are 14 to 17
			String stat = readLine("/proc/self/stat");
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split("\\s+");
			inf[1] = (int) (Long.parseLong(fields[11]) + Long.parseLong(fields[12])
					+ Long.parseLong(fields[13]) + Long.parseLong(fields[14]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inf;
	}

	private static String readLine(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			return file.readLine();
		} finally {
			file.close();
		}
	}
}
