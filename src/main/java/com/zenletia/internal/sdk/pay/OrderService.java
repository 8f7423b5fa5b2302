/*
 * Runs one PayOrderTask per order id inside a started service that has no binding. On creation it
 * rebuilds tasks for the ids PayOrderCache returns; each start request then runs tasks for the ids
 * carried in its intent. The orderTasks map, keyed by order id, is shared by all these paths:
 * tasks made by runTask take themselves out through their callback, and onDestroy empties the map
 * by completing every task.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenletia.order.task.PayOrderCache;
import com.zenletia.order.task.PayOrderTask;
import com.zenletia.sdk.base.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderService extends Service {
	public Map<Long, PayOrderTask> orderTasks;
	public Logger logger = new Logger("OrderService");

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is only driven through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		orderTasks = new HashMap<Long, PayOrderTask>();
		// Passes the FINISHED state code and the NONE and LOCAL mode codes as filters to the cache
		// query; tasks made here get no removal callback, so they stay in the map until onDestroy.
		long[] orderIds = PayOrderCache.getInstance().queryIdsByState(null, 0,
				new Object[]{ OrderState.FINISHED.getCode() }, new Object[]{
						OrderMode.NONE.getCode(),
						OrderMode.LOCAL.getCode()
				});
		if (orderIds != null) {
			for (long orderId : orderIds) {
				logger.info("createTask:" + orderId);
				PayOrderTask task = new PayOrderTask(this, orderId);
				orderTasks.put(orderId, task);
				task.execute();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The orderTasks check skips intents that arrive after onDestroy has set the map to null.
		if(intent != null && orderTasks != null) {
			// A payOrderIds list takes precedence; the single payOrderId extra is read only when
			// no list is present, with Long.MIN_VALUE marking it as absent.
			ArrayList<Long> orderIds = (ArrayList<Long>) intent.getSerializableExtra("payOrderIds");
			if(orderIds == null) {
				long orderId = intent.getLongExtra("payOrderId", Long.MIN_VALUE);
				if(orderId != Long.MIN_VALUE) {
					runTask(orderId);
				}
			} else {
				for(long orderId : orderIds) {
					runTask(orderId);
				}
			}
		}
		// With START_NOT_STICKY, Android does not recreate the service after killing it unless new
		// start intents are waiting.
		return START_NOT_STICKY;
	}

	private void runTask(final long orderId) {
		logger.info("handleTask:" + orderId);
		// An existing task for the id is reused and executed again rather than replaced.
		PayOrderTask task = orderTasks.get(orderId);
		if(task == null) {
			task = new PayOrderTask(this, orderId);
			// The callback checks for null because the map may already have been cleared by
			// onDestroy.
			task.setCallback(new Runnable() {
				@Override
				public void run() {
					if(orderTasks != null) {
						logger.info("removeTask:" + orderId);
						orderTasks.remove(orderId);
					}
				}
			});
			orderTasks.put(orderId, task);
		}
		task.execute();
		logger.info("startTask:" + orderId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Map<Long, PayOrderTask> tasks = this.orderTasks;
		if(tasks != null) {
			// The field is set to null before the tasks are completed, so any removal callback
			// that runs meanwhile finds null and leaves the map being iterated untouched.
			this.orderTasks = null;
			for(PayOrderTask task : tasks.values()) {
				task.complete();
			}
		}
	}
}
