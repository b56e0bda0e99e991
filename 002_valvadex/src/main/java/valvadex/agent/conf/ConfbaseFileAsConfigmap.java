/*
 * Backs up the ConfigManager entries into a Kubernetes ConfigMap named "valvadex-confbase" and
 * restores them from it. getInstance starts one daemon thread whose run loop, via
 * SafeUtil.runInfinitely, calls doBackup while confbase_backup_enabled is set. doBackup first
 * restores every key of an existing ConfigMap into ConfigManager, or creates the ConfigMap from
 * current settings if reading it fails, and then repeatedly pushes all entries whenever
 * ConfigManager reports a newer update time than lastUpdated.
 */
package valvadex.agent.conf;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ConfigMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.agent.util.SafeUtil;
import valvadex.confbase.core.ConfigManager;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.util.DateUtil;

public class ConfbaseFileAsConfigmap implements Runnable {
	/**
	 * 600, passed with a message key to each Logger.println call in this class.
	 */
	protected static final int _10MIN = 10 * 60;

	private static final String VALVADEX_CONFBASE = "valvadex-confbase";
	private static ConfbaseFileAsConfigmap instance;
	/**
	 * Compared with ConfigManager's last-updated value; set at the start of doBackup, after each
	 * restored entry and after each successful write.
	 */
	private long lastUpdated;

	public static synchronized ConfbaseFileAsConfigmap getInstance() {
		if (instance == null) {
			ConfbaseFileAsConfigmap c = new ConfbaseFileAsConfigmap();
			Thread t = new Thread(c);
			t.setName(ConfbaseFileAsConfigmap.class.getSimpleName());
			t.setDaemon(true);
			t.start();

			instance = c;
		}

		return instance;
	}

	@Override
	public void run() {
		SafeUtil.runInfinitely(1000, new Runnable() {
			@Override
			public void run() {
				if (Configure.getInstance().confbase_backup_enabled) {
					doBackup();
				}
			}
		}, new H1<Exception>() {
			@Override
			public void process(Exception e) throws Exception {
				Logger.println("ConfbaseFileAsConfigmap54e", _10MIN, e);
			}
		});
	}

	public void doBackup() {
		// cm 생성.
		lastUpdated = ConfigManager.getInstance().getLastUpdated();
		try {
			createConfigmapIfNotCreated();
		} catch (ApiException e) {
			Logger.println("ConfbaseFileAsConfigmap40m", _10MIN, e.getMessage());
			Logger.println("ConfbaseFileAsConfigmap40e", _10MIN, e);
		} catch (Exception e) {
			Logger.println("ConfbaseFileAsConfigmap40", _10MIN, e);
		}

		// cm 업데이트
		SafeUtil.runInfinitely(1000, new Runnable() {
					@Override
					public void run() {
						// A failed write leaves lastUpdated unchanged, so the next check tries
						// again.
						if(isConfbaseUpdated())
							try {
								updateConfigmap();
							} catch (Exception e) {
								Logger.println("ConfbaseFileAsConfigmap40e", _10MIN, e);
							}
							
					}
				}, new H1<Exception>() {
					@Override
					public void process(Exception e) throws Exception {
						Logger.println("ConfbaseFileAsConfigmap43e", _10MIN, e);
					}
				});
	}

	/**
	 * Gathers every id/value pair from ConfigManager and writes them in one call; lastUpdated
	 * advances only when that call succeeds.
	 */
	protected void updateConfigmap() throws Exception {
		final Map<String, String> configs = new HashMap<>();
		ConfigManager.getInstance().iterateConfig(new H2<String, String>() {
			@Override
			public void process(String id, String value) throws Exception {
				configs.put(id, value);
			}
		});
		try {
			KubernetesAPIHelper.getInstance().createConfigmap(VALVADEX_CONFBASE, configs);
			this.lastUpdated = DateUtil.systime();
		} catch (ApiException e) {
			// Logs the API status code and response body before rethrowing to the caller.
			Logger.println("ConfbaseFileAsConfigmap88e", _10MIN, "code:" + e.getCode() + " body:" + e.getResponseBody());
			throw e;
		}
	}

	protected boolean isConfbaseUpdated() {
		// Strictly less-than: equal timestamps do not trigger a write.
		return this.lastUpdated < ConfigManager.getInstance().getLastUpdated();
	}

	private void createConfigmapIfNotCreated() throws Exception {
		try {
			V1ConfigMap cm = KubernetesAPIHelper.getInstance().getConfigmap(VALVADEX_CONFBASE);
			Map<String, String> d = cm.getData();
			if(d != null) {
				Iterator<String> keys = d.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					String val = new String(d.get(key));
					ConfigManager.getInstance().saveText(key, val);
					// Set after each saved entry, so isConfbaseUpdated measures later changes from
					// the restore time.
					this.lastUpdated = DateUtil.systime();
				}
			}
		} catch (ApiException e) {
			updateConfigmap();
		}
	}
}
