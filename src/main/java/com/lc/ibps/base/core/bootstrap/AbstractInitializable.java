/*
 * Base class for start-up tasks. Spring Boot calls run once, after the context is refreshed, and
 * orders all ApplicationRunner beans by getOrder, lowest first. run then waits for the delay
 * before it calls initialize.
 */
package com.lc.ibps.base.core.bootstrap;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;

/**
 * <pre>
 * 描述：启动时初始化，按getOrder()顺序执行一次；getDelay()为正数时先等待该毫秒数
 * </pre>
 */
public abstract class AbstractInitializable implements ApplicationRunner, Ordered {

    @Override
    public abstract int getOrder();

    public abstract String getType();

    public abstract long getDelay();

    public abstract void initialize();

    @Override
    public void run(ApplicationArguments args) throws Exception {
        if (getDelay() > 0) {
            // The sleep holds the thread inside SpringApplication.run, so later runners and the
            // return from run both wait; an interrupt ends start-up with InterruptedException.
            Thread.sleep(getDelay());
        }
        // A runtime exception from initialize leaves run and makes start-up fail.
        initialize();
    }
}
