/*
 * Collects counters about the local HTTP daemon for debugging and returns them as transfer
 * objects. installationNotification stores the controller and handler. postInstall then enables
 * the statistics and registers this object as a listener on the HTTP server and on the daemon's
 * notification channel. handleEvent counts connection changes, request paths and queued
 * notification types, each under a server as context. getStatistics flattens those counters into
 * DTOs, and the other getters report metronome statistics and the workspace and configuration
 * paths.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.daemon.events.ConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.RequestEvent;
import com.ibm.team.filesystem.client.internal.MetronomeEventModel;
import com.ibm.team.filesystem.client.internal.MetronomeModel;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.PlatformInformation;
import com.ibm.team.filesystem.client.rest.IDebugRestClient;
import com.ibm.team.filesystem.client.restproxy.notification.NotificationQueuedEvent;
import com.ibm.team.filesystem.common.internal.rest.debug.core.DebugRestClientDTOFactory;
import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeRootDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.PlatformInformationDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.StatisticDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.StatisticsDTO;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.internal.Statistics;
import com.ibm.team.repository.common.LogFactory;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Debug client that listens to low level http server and notification events and
 * collects statistics about connections, received requests and queued notifications.
 */
public class DebugRestClient extends JSONReceiver implements IDebugRestClient, ILightweightEventListener<ILightweightEvent> {

    private final static Log log = LogFactory.getLog(DebugRestClient.class.getName());

    @Override
    public void installationNotification(IServerController controller, JSONHandler handler) {
        // Must run before postInstall, which reads the handler to find the HTTP server and the
        // daemon.
        this.controller = controller;
        this.handler = handler;
    }

    @Override
    public MetronomeRootDTO getMetronomeStatistics() {
        MetronomeEventModel model = MetronomeEventModel.getInstance();
        if (model == null) {
            // Metronome tracking is optional; without the model this call fails instead of
            // returning empty statistics.
            throw new IllegalStateException("Must define environment variable named " + MetronomeEventModel.ENV_VAR + " for tracking");
        }

        return model.getStats();
    }

    @Override
    public StatisticsDTO getStatistics() {

        // Emits one DTO per context type, context and statistic name. For example, context type
        // "Received Request", a server as context and the name "/a/b" together carry that path's
        // request count.
        StatisticsDTO statistics = DebugRestClientDTOFactory.eINSTANCE.createStatisticsDTO();
        List<StatisticDTO> result = statistics.getStatistics();

        for (String ctxType : stats.getContextTypes()) {
            for (Object ctx : stats.getContexts(ctxType)) {
                for (String statisticName : stats.getStatisticNames(ctxType, ctx)) {
                    long value = stats.getStatisticValue(ctxType, ctx, statisticName);

                    StatisticDTO stat = DebugRestClientDTOFactory.eINSTANCE.createStatisticDTO();
                    stat.setContextType(ctxType);
                    stat.setContext(stringifyContext(ctx));
                    stat.setStatisticName(statisticName);
                    stat.setValue(value);

                    result.add(stat);
                }
            }
        }

        return statistics;
    }

    /**
     * The contexts recorded by handleEvent are servers, so their toString form becomes the label.
     */
    private String stringifyContext(Object ctx) {
        return ctx.toString();
    }

    IServerController controller;
    JSONHandler handler;

    /**
     * Counts stay off until postInstall enables them.
     */
    final IStatistics stats = new Statistics(null);

    @Override
    public void postInstall() {
        // The enabled flag also guards installation: a second postInstall call throws instead of
        // registering the listeners twice.
        if (stats.enabled()) {
            throw new IllegalStateException("Already installed");
        }

        stats.enable();

        MetronomeModel.getInstance(); // initialize metronome

        IHttpServer httpServer = handler.getHttpServer();
        httpServer.addListener(this);

        FSDaemon daemon = handler.getFSDaemon();
        daemon.getNotificationChannel().addListener(this);
    }

    @Override
    public void handleEvent(ILightweightEvent genericEvent) {

        // Events of any other type are ignored.
        if (genericEvent instanceof ConnectionEvent) {

            ConnectionEvent event = (ConnectionEvent) genericEvent;

            String type;
            switch (event.getType()) {
            case OPENED:
                type = "Opened";
                break;
            case CLOSED:
                type = "Closed";
                break;
            default:
                type = "<unknown>";
                // Unknown types are logged, yet still counted under "<unknown>".
                log.error("Unknown ConnectionEvent type: " + event.getType(), null);
                break;
            }

            stats.incStatisticValue("Connection", event.getServer(), type, 1);
        } else if (genericEvent instanceof RequestEvent) {
            RequestEvent event = (RequestEvent) genericEvent;

            StringBuffer buf = new StringBuffer();
            // Joins the path segments into the counter name. For example, segments "a" and "b"
            // give "/a/b", and no segments give an empty name.
            for (String segment : event.getRequest().getPathSegments()) {
                buf.append('/').append(segment);
            }

            stats.incStatisticValue("Received Request", event.getServer(), buf.toString(), 1);

        } else if (genericEvent instanceof NotificationQueuedEvent) {

            NotificationQueuedEvent event = (NotificationQueuedEvent) genericEvent;
            // Reaches the HTTP server through the channel's daemon and counts one per notification
            // type.
            stats.incStatisticValue("Notification", event.getChannel().getFSDaemon().getHttpServer(), event.getNotification().type, 1);
        }

    }

    /**
     * Fetched once when the class loads. When it is null, getDebugInformation returns null instead
     * of a DTO.
     */
    private static volatile PlatformInformation.IPlatformInformationSource platformInfoSource = PlatformInformation.getPlatformInformation();

    @Override
    public PlatformInformationDTO getDebugInformation() {
        PlatformInformation.IPlatformInformationSource src = platformInfoSource;

        if (src == null) {
            return null;
        }

        PlatformInformationDTO dto = DebugRestClientDTOFactory.eINSTANCE.createPlatformInformationDTO();
        dto.setEclipseWorkspacePath(src.getEclipseWorkspacePath());
        dto.setUserConfigurationPath(src.getUserConfigurationPath());
        return dto;
    }

}
