/*
 * Wraps an event in a message and sends it to a Spring state machine without blocking the caller,
 * logging any send error instead of throwing it.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription.utils;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.statemachine.StateMachine;

import reactor.core.publisher.Mono;

@UtilityClass
@Slf4j
public class StateMachineUtils {
  public static <S, E> void sendEvent(StateMachine<S, E> stateMachine, E event) {
    Message<E> message = MessageBuilder.withPayload(event).build();
    // Reactor publishers are lazy, so the send only happens because of this subscribe; results are
    // dropped and callers cannot see whether the event was accepted.
    stateMachine
        .sendEvent(Mono.just(message))
        .subscribe(result -> {
            /* result ignored */ },
            err -> log.error("Failed to send STT state machine event {}", event, err));
  }
}
