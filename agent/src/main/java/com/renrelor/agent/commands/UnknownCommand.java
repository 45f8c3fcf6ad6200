/*
 * Exception subclass of CommandException built from a single command name.
 */
package com.renrelor.agent.commands;

public class UnknownCommand extends CommandException {
  
	private static final long serialVersionUID = 2152047474983639450L;

public UnknownCommand(String commandName) {
    super(commandName);
  }
}
