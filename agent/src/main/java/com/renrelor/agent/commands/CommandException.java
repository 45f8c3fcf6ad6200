package com.renrelor.agent.commands;

/**
 * A command the agent could not process.
 */
public class CommandException extends Exception {

  /**
   * Exception is Serializable; the fixed id keeps the serialized forms of this class compatible.
   */
  private static final long serialVersionUID = 1L;

  public CommandException(String message) {
    super(message);
  }
}
