package elteto.nest.shotcrete.scheduler;

import org.bukkit.Location;

/**
 * サーバー環境(Paper/Folia)に依存しないタスクスケジューラ抽象インターフェース。
 */
public interface TaskScheduler {
    /**
     * メインスレッドで実行するタスク
     */
    void runTask(Runnable runnable);

    /**
     * 指定した位置（チャンク）の担当スレッドで実行するタスク
     */
    void runTaskAt(Location location, Runnable runnable);

    /**
     * 定期実行するタスク
     */
    void runTaskTimer(Runnable runnable, long delayTicks, long periodTicks);

    /**
     * プラグインのタスクを全てキャンセル
     */
    void cancelAll();
}
