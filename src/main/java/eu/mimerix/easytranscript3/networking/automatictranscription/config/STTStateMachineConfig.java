package eu.mimerix.easytranscript3.networking.automatictranscription.config;

import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTEvent;
import eu.mimerix.easytranscript3.networking.automatictranscription.model.STTState;

import java.util.EnumSet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineBuilder;

/**
 * The state machine of the automatic transcription process. The phases follow each other as the
 * services report progress:
 * IDLE → UPLOADING → GENERATING → DOWNLOADING → SUCCESS. A job found running on the server after a
 * restart enters GENERATING or DOWNLOADING directly from IDLE. RESET returns every other state to
 * IDLE; events that do not fit the current state are ignored.
 */
@Configuration
public class STTStateMachineConfig {

    @Bean
    public StateMachine<STTState, STTEvent> sttStateMachine() throws Exception {
        return buildStateMachine();
    }

    /**
     * Builds and starts the machine in {@link STTState#IDLE}.
     */
    public static StateMachine<STTState, STTEvent> buildStateMachine() throws Exception {
        StateMachineBuilder.Builder<STTState, STTEvent> builder = StateMachineBuilder.builder();
        builder.configureConfiguration()
                .withConfiguration()
                .machineId("stt");
        builder.configureStates()
                .withStates()
                .initial(STTState.IDLE)
                .states(EnumSet.allOf(STTState.class));

        var transitions = builder.configureTransitions();
        // A finished or failed process may be followed by a new one without a reset.
        for (STTState source : EnumSet.of(STTState.IDLE, STTState.SUCCESS, STTState.FAILED)) {
            transitions.withExternal().source(source).target(STTState.UPLOADING).event(STTEvent.START_UPLOAD);
        }
        // START_SUCCESS leads to SUCCESS only from DOWNLOADING; in any other state the event
        // changes nothing.
        transitions
                .withExternal().source(STTState.UPLOADING).target(STTState.GENERATING).event(STTEvent.START_GENERATION)
                .and()
                .withExternal().source(STTState.IDLE).target(STTState.GENERATING).event(STTEvent.START_GENERATION)
                .and()
                .withExternal().source(STTState.GENERATING).target(STTState.DOWNLOADING).event(STTEvent.START_DOWNLOAD)
                .and()
                .withExternal().source(STTState.IDLE).target(STTState.DOWNLOADING).event(STTEvent.START_DOWNLOAD)
                .and()
                .withExternal().source(STTState.DOWNLOADING).target(STTState.SUCCESS).event(STTEvent.START_SUCCESS);
        // ERROR fails only an active phase; sent in IDLE, SUCCESS or FAILED, it leaves the state
        // as it is.
        for (STTState active : EnumSet.of(STTState.UPLOADING, STTState.GENERATING, STTState.DOWNLOADING)) {
            transitions.withExternal().source(active).target(STTState.FAILED).event(STTEvent.ERROR);
        }
        // IDLE has no RESET transition, so a reset there changes no state and no listener sees a
        // state change.
        for (STTState source : EnumSet.complementOf(EnumSet.of(STTState.IDLE))) {
            transitions.withExternal().source(source).target(STTState.IDLE).event(STTEvent.RESET);
        }

        StateMachine<STTState, STTEvent> stateMachine = builder.build();
        // Blocks until started, so the returned machine is already in IDLE and accepts events at
        // once.
        stateMachine.startReactively().block();
        return stateMachine;
    }
}
